/*
 * Writes, as Java source text, the name-keyed reflective MDF methods of one metamodel class: get,
 * set, remove, feature type, unit, attribute kind, auto-value and reference collection. Each
 * method is built from the given attributes and opposite association ends. Every generated method
 * tests the feature name against each local feature in turn and ends by delegating to the same
 * method on super, so names not matched here are answered by the parent class's code. generate()
 * fixes the output order. dynamicLoad drops the unit and attribute-kind methods and the
 * removed-object check in both reference collectors.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.DataType;
import javax.jmi.model.MofClass;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;

public class GenMdfAPI extends GenMMInterfaceWriter {
    /**
     * Java Modeling Attributes to generate
     */
    protected Set<Attribute> attributes = null;

    /**
     * the other end of association.
     */
    protected Set<AssociationEnd> otherEnds = null;

    /**
     * Class whose not-implemented classes supply the attribute cases of mdfSetValueByID; read only
     * through getNotImplemented.
     */
    private MofClass thisCls;

    /**
     * When true, generate() omits mdfGetUnit, mdfHasUnit and mdfGetAttributeKind, and both
     * reference collectors omit the mdfIsRemoved early return.
     */
    private boolean dynamicLoad=false;

    /**
     * The sets are kept as passed. otherEnds is later compared by identity with
     * Collections.EMPTY_SET, so passing that exact instance selects the empty mdfSetValueByID.
     */
    public GenMdfAPI(CommonState state,
                     MofClass thisCls,
                     Set<Attribute> attributes,
                     Set<AssociationEnd> otherEnds,boolean dynamicLoad) throws IOException {
        super(state);
        this.attributes = attributes;
        this.otherEnds = otherEnds;
        this.thisCls = thisCls;
        this.dynamicLoad=dynamicLoad;
    }

    /**
     * The calls only decide the order in which the methods appear in the generated class.
     */
    public void generate() {
        generateMDFSetValue();
        generateMDFSetValueByID();
        generateMDFGetFeatureElementType();
        generateMDFGetFeatureType();
        if(!dynamicLoad) {
            generateMDFGetUnit();
            generateMDFHasUnit();
            generateMDFGetAttributeKind();
        }
        generateMDFGetValue();

        generateMDFGetReferences();
        generateMDFGetReferencesInternal();
        generateMDFRemoveValue();
        generateMDFIsAutoValue();
    }

    /**
     * Only attributes whose kind isn't VERSION_ATTRIBUTE get a branch. If none remain, no method
     * is emitted and the inherited mdfGetAttributeKind stays in force.
     */
    protected void generateMDFGetAttributeKind() {
        List list = new ArrayList();
        for (Attribute a:attributes) {
            if (a.getAttributeKind()!= AttributeKindEnum.VERSION_ATTRIBUTE ) {
                list.add(a);
            }
        }
        if (list.size() > 0) {
            line("public "+AttributeKind.class.getCanonicalName()+" mdfGetAttributeKind(String attributeName)");
            sblock();
            for (final Iterator iterator = list.iterator(); iterator.hasNext();) {
                final Attribute value = (Attribute) iterator.next();
                String name = getName(value);
                sif("\""+name+"\".equals(attributeName)");
                // The kind is written as a constant reference: the canonical name of its runtime
                // enum class, a dot, and name(). A null kind yields return null.
                final Enum anEnum = (Enum) value.getAttributeKind();
                if (anEnum==null) {
                    line("return null;");
                } else {
                    line("return "+anEnum.getClass().getCanonicalName()+"."+anEnum.name()+";");
                }
                eif();
            }
            line("return super.mdfGetAttributeKind(attributeName);");
            eblock();
        }
    }

    // Implementation
    // remove the Value from Collection
    protected void generateMDFRemoveValue() {
        // Only multi-valued attributes and ends get a branch, which removes the cast value from
        // the collection the getter returns. Single-valued or unknown names go to super.
        line("public void mdfRemoveValue(String feature, Object existingValue)");
        sblock();
        for (Attribute a: attributes) {
            if(_jmi.isMultiple(a)) {
                sif("\"" + name(a) + "\".equals(feature)");
                line(_jmi.getter(_jmi.genName(a))+".remove( " + cast(a.getType(), "existingValue") + " );");
                line("return;");
                eif();
            }
        }
        for (AssociationEnd a:otherEnds) {
            if(_jmi.isMultiple(a)) {
                // Ends are matched by their reference name from getRefName, not their generated
                // end name, here as in the other generated methods.
                sif("\"" + getRefName(a) + "\".equals(feature)");
                line(_jmi.getter(_jmi.genName(a))+".remove(" + cast(a.getType(), "existingValue") + ");");
                line("return;");
                eif();
            }
        }
        line("super.mdfRemoveValue(feature, existingValue);");
        eblock();
    }

    // classes given by utilNotImpl for this class and the class it extends
    private Set getNotImplemented() {
        // Classes utilNotImpl reports for thisCls and the class it extends; the caller copies them
        // into a HashSet before iterating.
        final MofClass cls = thisCls;
        return utilNotImpl(cls, extendedClass(cls));
    }

    // Implementation
    protected void generateMDFSetValueByID() {
        // Identity test: only the Collections.EMPTY_SET instance itself selects the empty body,
        // which the generated comment describes as a proxy class; any other set, even an empty
        // one, emits the full switch.
        if(otherEnds==Collections.EMPTY_SET) {
            line("public void mdfSetValueByID(int collectionId, Object value)");
            sblock();
            line("// proxy class so don't generate the mdfSetValueByID API");
            eblock();
            return;
        }
        final Set notImplSet = new HashSet();
        notImplSet.addAll(getNotImplemented());
        line("// add by Alex 20030807 ");
        line("public void mdfSetValueByID(int collectionId, Object value)");
        sblock();  // open method
        line("switch(collectionId)");
        sblock();
        for (final Iterator iterator = notImplSet.iterator(); iterator.hasNext();) {
            final MofClass mofClass = (MofClass) iterator.next();
            for (final Iterator iterator1 = mofClass.getContents().iterator(); iterator1.hasNext();) {
                final Object object = iterator1.next();
                // Skips everything that is not an instance-level Attribute, so classifier-level
                // attributes and other contents such as references get no case.
                if ( !(object instanceof Attribute && ScopeKindEnum.INSTANCE_LEVEL == ((Attribute) object).getScope()) ) {
                    continue;
                }
                Attribute a = (Attribute) object;
                _jmi.genName(a);
                line("case "+_jmi.genCollectionId(a)+": ");
                sblock();  // case opened

                // For a single-valued feature the setter call is written only inside a generated
                // comment, so that case just returns. A multi-valued feature assigns the value,
                // cast to its collection type, to the name vname gives.
                if (upper(a)==1) { // 1 multiple
                    line("// Alex 20030807: "+ _jmi.setter(_jmi.genName(a),convertObjectToExpression(a.getType(), "value"))+";");
                } else {  // is Multiple
                    if(_jmi.isMultiple(a)) {
                        line(vname(a)+" = (("+colType(a)+")value);");
                    }
                }
                line("return;");
                eblock(); // end of case
            }
        }
        
        // Ends get cases the same way, keyed by genCollectionId. An ID matched by no case falls to
        // the default branch, which delegates to super.
        for (AssociationEnd a:otherEnds) {
            _jmi.genName(a);
            line("case "+_jmi.genCollectionId(a)+": ");
            sblock();  // case opened

            if (upper(a)==1) { // 1 multiple
                line("// Alex 20030807: "+ _jmi.setter(_jmi.genName(a),convertObjectToExpression(a.getType(), "value"))+";");
            } else {  // is Multiple
                if(_jmi.isMultiple(a)) {
                    line(vname(a)+" = (("+colType(a)+")value);");
                }
            }
            line("return;");
            eblock(); // end of case
        }
        line("default: super.mdfSetValueByID(collectionId, value);");
        eblock(); // switch
        eblock(); // method
    }


    /**
	 * generate mdfSetValue, which sets the value of a feature given by its name
     */
    protected void generateMDFSetValue() {
        line("public void mdfSetValue(String feature, Object value)");
        sblock();
        for (Attribute a: attributes) {
            // Attributes tagged INTERNAL get no branch, so setting them by name reaches
            // super.mdfSetValue.
            if(_generator.hasTag(a,MDFTag.INTERNAL)) {
                continue;
            }
            sif("\"" + name(a) + "\".equals(feature)");
            if (upper(a)==1) { // 1 multiple
                // Single-valued inner data types are cast straight to their inner Java type; other
                // single-valued types are wrapped by convertObjectToExpression.
                if(isInnerDataType(a)) {
                    String expr = "("+_jmi.typeInnerDataType((DataType) a.getType())+")value";
                    line(_jmi.mutator(a ,expr)+";");
                } else {
                    line(_jmi.mutator(a ,convertObjectToExpression(a.getType(), "value"))+";");
                }
                line("return;");
            } else {  // is Multiple
                if(_jmi.isMultiple(a)) {
                    // Multi-valued attributes pass the incoming value, cast to
                    // java.util.Collection, to collectionSetting together with the collection the
                    // getter returns.
                    line("collectionSetting("+_jmi.getter(_jmi.genName(a))+", (java.util.Collection)value);");
                    line("return;");
                }
            }
            eif();
        }
        for (AssociationEnd a: otherEnds) {
            sif("\"" + getRefName(a) + "\".equals(feature)");
            if (upper(a)==1) { // 1 multiple
                // For a single-valued end, the generated code checks at run time whether the value
                // is a proxy object. If it is, the value goes to the setter cast to the proxy
                // type; any other value is converted to the end's type first.
                sif("value instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY);
                line(_jmi.setter(_jmi.genName(a), "("+Constants.ABSTRACT_MDFOBJECT_PROXY+") value")+";");
                pelse();
                line(_jmi.setter(_jmi.genName(a),convertObjectToExpression(a.getType(), "value"))+";");
                eif();
            } else {  // is Multiple
                if(_jmi.isMultiple(a)) {
                    line("collectionSetting("+_jmi.getter(_jmi.genName(a))+", (java.util.Collection)value);");
                }
            }
            line("return;");
            eif();
        }
        line("super.mdfSetValue(feature, value);");
        eblock();
    }

    /**
	 * generate the mdfIsAutoValueFeature method
     */
    protected void generateMDFIsAutoValue() {
        // Collects attributes carrying any of the three auto-value tags. When none do, nothing is
        // emitted and the inherited mdfIsAutoValueFeature answers.
        Set set = new HashSet();
        for (Attribute attr:attributes) {
            if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) ||
                    _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION) ||
                    _generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                set.add(attr);
            }
        }
        if (set.isEmpty()) {
            return;
        }
        override();
        line("public boolean mdfIsAutoValueFeature(String feature)");
        sblock();
        for (Iterator iter = set.iterator(); iter.hasNext();) {
            Attribute attr = (Attribute) iter.next();
            sif("\"" + name(attr) + "\".equals(feature)");
            line("return true;");
            eif();
        }
        line("return super.mdfIsAutoValueFeature(feature);");
        eblock(); // mdfIsAutoValueFeature

    }

    protected void generateMDFGetUnit() {
        line("public String mdfGetUnit(String attributeName)");
        sblock();// begin of method
        for (Iterator iter = attributes.iterator(); iter.hasNext();)  {
            Attribute attr = (Attribute) iter.next();
  
            // check if attribute has Unit Tag
            Tag theTag = null;
            // Looks for a tag with id "unit"; the first match is enough, and attributes without
            // one get no branch.
            for (Tag tag:(List<Tag>) attr.getTag()) {
                if ("unit".equals(tag.getTagId())) {
                    theTag = tag;
                    break;
                }
            }
            // if yes return the Unit value
            if (theTag!=null) { 
                String name = getName(attr);
                sif("\"" + name + "\".equals(attributeName)");
                // The generated branch calls unitOf plus uname of the attribute name, so the
                // generated class must provide that method for it to compile.
                line("return unitOf"+NameUtil.uname(attr.getName())+"();");
                eif();
            }
        }
        line("return super.mdfGetUnit(attributeName);");
        eblock();
    }

    /**
     * Repeats generateMDFGetUnit's tag search, so the two generated methods answer for the same
     * set of attributes.
     */
    protected void generateMDFHasUnit() {
        line("public boolean mdfHasUnit(String attributeName)");
        sblock();// begin of method
        for (Iterator iter = attributes.iterator(); iter.hasNext();) { // for all attributes 
            Attribute attr = (Attribute) iter.next();

            // check if attribute has Unit Tag
            Tag theTag = null;
            for (Tag tag : (List<Tag>) attr.getTag()) {
                if ("unit".equals(tag.getTagId())) {
                    theTag = tag;
                    break;
                }
            }
            // if yes return true
            if (theTag!=null) { 
                String name = getName(attr);
                sif("\"" + name + "\".equals(attributeName)");
                line("return true;");
                eif();
            }
        }
        line("return super.mdfHasUnit(attributeName);");
        eblock();
    }

    protected void generateMDFGetValue() {
        line("public Object mdfGetValue(String feature)");
        sblock();
        for (Attribute attr: attributes) {
            // INTERNAL attributes are skipped as in mdfSetValue, so reading them by name falls
            // through to super.
            if(_generator.hasTag(attr,MDFTag.INTERNAL)) {
                continue;
            }
            String name = getName(attr);
            sif("\"" + name + "\".equals(feature)");
            // Single-valued results pass through convertExpressionToObject before being returned
            // as Object. Multi-valued results return the accessor's value as is.
            if (attr.getMultiplicity().getUpper() == 1) { // 1 multiple
                line("return " + convertExpressionToObject(attr.getType(),_jmi.accessor(attr)) + ";");
            } else {
                line("return " + _jmi.accessor(attr) + ";"); // multiplicity
            }
            eif();
        }
        // Ends return the getter result unchanged, whatever their multiplicity.
        for (AssociationEnd a: otherEnds) {
            String name = _jmi.genName(a);
            String fName = getRefName(a);
            sif("\"" + fName + "\".equals(feature)");
            line("return "+_jmi.getter(name)+";");
            eif();
        }
        line("return super.mdfGetValue( feature );");
        eblock();
    }

    /**
     * generate mdfGetReferences
     */
    public void generateMDFGetReferences() {
        // generate the method
        line("/**");
        line(" * collect all the references in the map. <BR>");
        line(" * nameOfReference to {Collection, MDFObject} <BR>");
        line(" * Collection = {String, MDFObject} <BR>");
        line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
        line("*/");
        line("public void mdfGetReferences(Map theElements)");
        sblock();
        // instance management
        if (!dynamicLoad) {
            // With dynamic loading off, a removed object adds no references to the map.
            sif("mdfIsRemoved()");
            line("return;");
            eif();
        }
        // An end with no fully qualified reference name gets only a commented-out put, keyed by
        // association type plus end name. Otherwise the put is live, keyed by the qualified name
        // and preceded by a comment giving its collection ID.
        for (AssociationEnd a: otherEnds) {
            String endGenName = _jmi.genName(a);
            String fName = getRefNameFullyQualified(a);
            if (fName==null) {
                Association ass=(Association) a.getContainer();
                fName=_jmi.type(ass)+"."+getName(a);
                line("// theElements.put(\""+fName+"\" , "+_jmi.getter(endGenName)+");");
            }else {
                _jmi.genName(a);
                line("// (collection) ID: "+_jmi.genCollectionId(a));
                line("theElements.put(\""+fName+"\" , "+_jmi.getter(endGenName)+");");
            }
        }
        // Attributes typed by a MofClass are added as well, keyed by fully qualified name with the
        // accessor value; attributes of other types are left out.
        for (Attribute a : attributes) { // for all attributes attributes
            if (a.getType() instanceof MofClass) { // MofClass conversion
                _jmi.genName(a);
                String fName = _jmi.getFullyQualifiedName(a);
                line("theElements.put(\""+fName+"\" , "+_jmi.accessor(a)+"); // todo: check if this Attribute is correct here");
            }  // MofClass conversion
        } // for all attributes
        // The super call runs after the local puts, so by Map.put's contract a key also put by a
        // parent class ends up with the parent's value.
        line("super.mdfGetReferences(theElements);");
        eblock();
    }

    /**
     * generate mdfGetReferencesInternal
     */
    public void generateMDFGetReferencesInternal() {
        // generate the method
        line("/**");
        line(" * DO NOT USE!!! returns internal map without loading proxys used for dynamic load");
        line(" * collect all the references in the map. <BR>");
        line(" * nameOfReference to {Collection, MDFObject} <BR>");
        line(" * Collection = {String, MDFObject} <BR>");
        line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
        line("*/");
        // Same keys as mdfGetReferences, but values are read without the normal getters. A
        // multi-valued end's getter result is cast to MDFListImpl and its internalGetList() is
        // stored, so that list must be an MDFListImpl at run time. Single-valued ends use the
        // internal getter.
        line("public void mdfGetReferencesInternal(java.util.Map<String, Object> theElements)");
        sblock();
        // instance management
        if (!dynamicLoad) {
            sif("mdfIsRemoved()");
            line("return;");
            eif();
        }
        for (AssociationEnd a: otherEnds) {
            String endGenName = _jmi.genName(a);
            String fName = getRefNameFullyQualified(a);
            if (fName==null) {
                Association ass=(Association) a.getContainer();
                fName=_jmi.type(ass)+"."+getName(a);
                if(_jmi.isMulti(a)) {
                    line("// theElements.put(\""+fName+"\" , (("+MDFListImpl.class.getCanonicalName()+") "+_jmi.getter(endGenName)+").internalGetList());");
                } else {
                    line("// theElements.put(\""+fName+"\" , "+_jmi.getterInternal(endGenName)+");");
                }
            }else {
                _jmi.genName(a);
                line("// (collection) ID: "+_jmi.genCollectionId(a));
                if(_jmi.isMulti(a)) {
                    line("theElements.put(\""+fName+"\" , (("+MDFListImpl.class.getCanonicalName()+") "+_jmi.getter(endGenName)+").internalGetList());");
                } else {
                    line("theElements.put(\""+fName+"\" , "+_jmi.getterInternal(endGenName)+");");
                }
            }
        }
        for (Attribute a: attributes) { // for all attributes attributes
            if (a.getType() instanceof MofClass) { // MofClass conversion
                _jmi.genName(a);
                String fName = _jmi.getFullyQualifiedName(a);
                line("theElements.put(\""+fName+"\" , "+_jmi.accessor(a)+"); // todo: check if this Attribute is correct here");
            }  // MofClass conversion
        } // for all attributes
        line("super.mdfGetReferencesInternal(theElements);");
        eblock();
    }

    /**
     *  generate mdfGetFeatureElementType
     */
    public void generateMDFGetFeatureElementType() {
        // Answers only for multi-valued features, returning the element type's class; every other
        // name falls through to super.
        line("public Class mdfGetFeatureElementType(String k)");
        sblock();  // open MofMethod

        for (final Iterator iterator = attributes.iterator(); iterator.hasNext();) {
            final Attribute value = (Attribute) iterator.next();
            String name = getName(value);
            if (!_jmi.isMultiple(value)) continue;
            sif("\""+name+"\".equals(k)");
            line("return "+_jmi.type(value.getType())+".class;");
            eif();
        }
        for (final Iterator iterator = otherEnds.iterator(); iterator.hasNext();) {
            final AssociationEnd value = (AssociationEnd) iterator.next();
            _jmi.genName(value);
            String name2 = getRefName(value);
            if (!_jmi.isMultiple(value)) continue;
            sif("\""+name2+"\".equals(k)");
            line("return "+_jmi.type(value.getType())+".class;");
            eif();
        }
        line("return super.mdfGetFeatureElementType(k);");
        eblock();
    }

    /**
     * generate mdfGetFeatureType method
     */
    public void generateMDFGetFeatureType() {
        final String java_util_collection = "java.util.Collection";
        final String java_util_list = "java.util.List";
        final String java_util_set = "java.util.Set";

        line("public Class mdfGetFeatureType(String k)");
        sblock();  // open MofMethod

        for (final Iterator iterator = attributes.iterator(); iterator.hasNext();) {
            final Attribute value = (Attribute) iterator.next();
            String name = getName(value);
            sif("\""+name+"\".equals(k)");
            // Single-valued features return the class of their own type, using the inner Java type
            // for inner data types. Multi-valued ones return a collection interface: ordered gives
            // java.util.List, unordered but unique gives java.util.Set, otherwise
            // java.util.Collection. An ordered unique attribute yields List, since ordering is
            // tested first.
            if (upper(value)==1) {
                sline("return ");
                print(isInnerDataType(value)?_jmi.typeInnerDataType((DataType) value.getType()):_jmi.type(value.getType()));
                println(".class;");
            } else {
                String s = java_util_collection;
                if (value.getMultiplicity().isOrdered()) {
                    s = java_util_list;
                }
                else if (value.getMultiplicity().isUnique()) {
                    s = java_util_set;
                }

                line("return "+s+".class;");
            }
            eif();
        }
        for (final Iterator iterator = otherEnds.iterator(); iterator.hasNext();) {
            final AssociationEnd value = (AssociationEnd) iterator.next();
            _jmi.genName(value);
            String name2 = getRefName(value);
            sif("\""+name2+"\".equals(k)");
            if (upper(value)==1) {
                line("return "+_jmi.type(value.getType())+".class;");
            } else {
                String s = java_util_collection;
                // Ends apply the same rule, but read order and uniqueness through isOrdered and
                // isUnique rather than from the attribute multiplicity.
                if (isOrdered(value)) {
                    s = java_util_list;
                }
                else if (isUnique(value)) {
                    s = java_util_set;
                }

                line("return "+s+".class;");
            }
            eif();

        }
        line("return super.mdfGetFeatureType(k);");
        eblock();
    }

}
