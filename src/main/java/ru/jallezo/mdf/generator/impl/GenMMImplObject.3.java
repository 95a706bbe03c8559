package ru.jallezo.mdf.generator.impl;

import vellavex.log.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.mof.MOF;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * generator for implementation of jmi-objects
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
    protected MofClass thisCls;

    /**
     * Generates internalCloneRelations, which copies non-composite relations onto the already
     * created clone.
     */
    private void generateInternalCloneRelations() {
        line("public void internalCloneRelations(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
        sblock();//{

        // Only classes with a superclass chain up, so inherited relations are cloned by the parent
        // implementation.
        if (extendedClass(thisCls) != null)
            line("super.internalCloneRelations(cloneEnvironment);");
        String destinationClassName = _jmi.nameOfClass(name(thisCls), "");
        // Precondition: this object's clone must already be registered in _originalToClone; the
        // relations are set on that destination.
        line(destinationClassName + "  destination = (" + destinationClassName + ") cloneEnvironment._originalToClone.get(this);");
        Set modifedClasses = notImpl();
        for (Iterator modClasses = modifedClasses.iterator(); modClasses.hasNext();) {
            MofClass cl = (MofClass) modClasses.next();
            Collection contents = _jmi.elementsByType(cl);
            for (Iterator itCont = contents.iterator(); itCont.hasNext();) {
                TypedElement tElement = (TypedElement) itCont.next();
                if (tElement instanceof AssociationEnd) {
                    AssociationEnd asEnd1 = (AssociationEnd) tElement;
                    AssociationEnd asEnd2 = _jmi.oppositeEnd(asEnd1);
                    MofClass cl0 = (MofClass) asEnd2.getType();
                    String type0Name = _jmi.getFullQualifiedInterfaceName(cl0);
                    // Relations that are composite on either end are not handled here.
                    if (asEnd1.getAggregation() == AggregationKindEnum.COMPOSITE || asEnd2.getAggregation() == AggregationKindEnum.COMPOSITE)
                        continue;

                    boolean single1 = _jmi.isSingle(asEnd1);
                    boolean single2 = _jmi.isSingle(asEnd2);
                    boolean ple1 = _jmi.isOrdered(asEnd1);
                    // decides which side of the relation sets it in the clone
                    boolean setFromThis = false;
                    if (single1) {
                        setFromThis = true;
                    } else if (single2) {
                        setFromThis = false;
                    } else if (ple1) {
                        setFromThis = false;
                    } else setFromThis = true;

                    // The field may be null, and then nothing is emitted for this end.
                    sif("this." + vname(asEnd2) + " != null");
                    if (_jmi.isMulti(asEnd2)) {
                        internalGenCloneRelationMulti(asEnd1, asEnd2, type0Name, setFromThis);
                    } else {
                        internalGenCloneRelationSingle(asEnd1, asEnd2, type0Name, setFromThis);
                    }
                    eif();
                }
            }
        }

        eblock();//}
    }

    /**
     * Emits, for a single-valued opposite: if no clone exists and the copy conditions allow it,
     * link either a cloned composite tree (foreign destination package) or the original element.
     * Otherwise record an open end. If a clone exists, set it only when setFromThis.
     */
    protected void internalGenCloneRelationSingle(AssociationEnd thisEnd, AssociationEnd otherEnd, String type0Name, boolean setFromThis) {
        line("Object element = this." + _jmi.getter(_jmi.genName(otherEnd)) + ";");
        line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif("clone == null");
        // Built as Java source text. Because && binds tighter than ||, the first two flags form
        // one conjunction and each appended term is an independent alternative. When none holds,
        // the missing clone is recorded as an open association end only if
        // _fillOpenAssociationsSet is set.
        String condtionOr = "!cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._copyExternalRelations";
        if (_generator.hasTag(otherEnd, MDFTag.TYPE_OF))
            condtionOr += " || cloneEnvironment._copyIsTypeOfRelations";
        else
            condtionOr += "|| isRelationHandledLikeTypeOfForCloneAndSync(element,\"" + _jmi.getName(otherEnd) + "\")";


        if (_generator.hasTag(otherEnd, MDFTag.FORCE_COPY_CONTEXT))
            condtionOr += " || cloneEnvironment._considerForceCopyContext";
        condtionOr += " || mdfIsCloneExternalRelationIfTargetNeedsNoLock(" + _jmi.getRelationInfoFullyQualified(thisEnd, otherEnd) + ", cloneEnvironment," + _jmi.getConstantFullyQualified(thisEnd, otherEnd) + ")";
        sif(condtionOr);
        sif("!cloneEnvironment._onlyFillOpenAssociationSet && !cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(thisEnd, otherEnd) + ")");
        sif("cloneEnvironment._foreignDestinationOutermostPackage");
        line("clone = ((" + MDFObjectImpl.class.getCanonicalName() + ") element).internalCloneCompositeTree(cloneEnvironment);");
        line("destination." + _jmi.setterName(_jmi.genName(otherEnd)) + "((" + type0Name + ") clone);");
        pelse();
        // A single-valued end is never linked to the original element; only a warning is logged.
        if (_jmi.isSingle(thisEnd)) {
            line(Log.class.getCanonicalName() + ".warning(\"it's not allowed to clone an external-relation with a multiplicity of 1: " + _jmi.getName(thisEnd) + "\");");
        } else {
            line("destination." + _jmi.setterName(_jmi.genName(otherEnd)) + "((" + type0Name + ") element);");
        }
        eif();
        eif();
        selseIf("cloneEnvironment._fillOpenAssociationsSet");
        line("cloneEnvironment.addOpenAssociationEnd(this,\"" + otherEnd.getName() + "\");");
        eif();
        pelse();
        if (setFromThis) {
            line("destination." + _jmi.setterName(_jmi.genName(otherEnd)) + "((" + type0Name + ") clone);");
        } else {
            line("//relation will be set from other side to ensure order");
        }

        eif();
    }

    /**
     * Like the single-valued case, but loops over every element of the opposite collection and
     * adds instead of setting.
     */
    protected void internalGenCloneRelationMulti(AssociationEnd thisEnd, AssociationEnd otherEnd, String type0Name, boolean setFromThis) {
        line("for(Object element : this." + vname(otherEnd) + ")");
        sblock();
        line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif("clone == null");
        // For ends with these tags, handling of a missing clone is further gated by the
        // repository's ignore-disabled-reuse-by-branching mode.
        boolean withIgnoreDisabledReuseByBranching = _generator.hasTag(thisEnd, MDFTag.RU_CORE_AGGREGATION) || _generator.hasTag(thisEnd, MDFTag.RU_BOUNDARY_AGGREGATION);
        if (withIgnoreDisabledReuseByBranching) {
            sif("repository.isExecWithIgnoreDisabledReuseByBranching()");
        }
        String condtionOr = "!cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._copyExternalRelations";
        if (_generator.hasTag(otherEnd, MDFTag.TYPE_OF))
            condtionOr += " || cloneEnvironment._copyIsTypeOfRelations";
        else
            condtionOr += "|| isRelationHandledLikeTypeOfForCloneAndSync(element,\"" + _jmi.getName(otherEnd) + "\")";
        if (_generator.hasTag(otherEnd, MDFTag.FORCE_COPY_CONTEXT))
            condtionOr += " || cloneEnvironment._considerForceCopyContext";

        condtionOr += " || mdfIsCloneExternalRelationIfTargetNeedsNoLock(" + _jmi.getRelationInfoFullyQualified(thisEnd, otherEnd) + ", cloneEnvironment," + _jmi.getConstantFullyQualified(thisEnd, otherEnd) + ")";
        sif(condtionOr);
        sif("!cloneEnvironment._onlyFillOpenAssociationSet && !cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(thisEnd, otherEnd) + ")");
        sif("cloneEnvironment._foreignDestinationOutermostPackage");
        line("clone = ((" + MDFObjectImpl.class.getCanonicalName() + ") element).internalCloneCompositeTree(cloneEnvironment);");
        line("destination." + _jmi.getter(_jmi.genName(otherEnd)) + ".add((" + type0Name + ") clone);");
        pelse();

        if (_jmi.isSingle(thisEnd)) {
            line(Log.class.getCanonicalName() + ".warning(\"it's not allowed to clone an external-relation with a multiplicity of 1: " + _jmi.getName(thisEnd) + " \");");
        } else {
            // Skips the add only when the element is this object and the destination already holds
            // it.
            line("// relations to itself lead into duplicate-exception otherwise");
            sif("element != this || !destination." + _jmi.getter(_jmi.genName(otherEnd)) + ".contains(element)");
            line("destination." + _jmi.getter(_jmi.genName(otherEnd)) + ".add((" + type0Name + ") element);");
            eif();
        }
        eif();
        eif();
        if (withIgnoreDisabledReuseByBranching) eif();
        selseIf("cloneEnvironment._fillOpenAssociationsSet");
        line("cloneEnvironment.addOpenAssociationEnd(this,\"" + otherEnd.getName() + "\");");
        eif();
        pelse();
        if (setFromThis) {
            // The contains check keeps a link added from the opposite side from being added twice.
            line("// as relations are bi-directional it is possible the relation has been already created");
            sif("!destination." + _jmi.getter(_jmi.genName(otherEnd)) + ".contains(clone)");
            line("destination." + _jmi.getter(_jmi.genName(otherEnd)) + ".add((" + type0Name + ") clone);");
            eif();
        } else {
            line("//relation will be set from other side to ensure correct order");
        }
        eif();

        eblock();
    }

    /**
     * implementation should return true if this object can be instantiates as container root
     * else it must return false
     *
     * @param cl - class, for which the method is generated
     */
    protected void generateIsPossibleContainerRoot(MofClass cl) {
        // Nothing is generated unless container support is enabled.
        if (!_jmi.isGenerateContainerSupport())
            return;
        line("public boolean mdfIsPossibleMDFContainerRoot()");
        sblock();
        // Exactly one container yields true. More than one records an ambiguity error but still
        // generates true.
        Collection containers = (Collection) _generator.getRootClassesToContainers().get(cl);
        if (containers.size() == 0)
            line("return false;");
        else {
            if (containers.size() > 1) {
                List conts = new ArrayList(containers.size());
                for (Iterator it = containers.iterator(); it.hasNext();) {
                    MofContainer mc = (MofContainer) it.next();
                    conts.add(mc.getName());
                }
                _generator.addError("Ambiguity of container for root in MOFClass {0}. This class may be root of the following container: {1}", cl.getName(), conts);

            }
            line("return true;");
        }
        eblock();
    }

    /**
     * Generates mdfReplaceData, which moves attribute values and relations from srcarg into this
     * object after the superclass part.
     */
    private void generateReplaceData(Set modifedClasses) {
        line("public void mdfReplaceData( " + MDFObject.class.getCanonicalName() + " srcarg, Class base)");
        sblock();
        line("super.mdfReplaceData(srcarg, base);");
        for (Iterator modClasses = modifedClasses.iterator(); modClasses.hasNext();) {
            MofClass cl = (MofClass) modClasses.next();
            // A class's data is moved only when src is of that type and base is that type or a
            // supertype of it. base therefore limits which class levels are replaced.
            sif("srcarg instanceof " + _jmi.type(cl) + " && " + _jmi.type(cl) + ".class.isAssignableFrom(base)");
            line(_jmi.implType(cl) + " src = (" + _jmi.implType(cl) + ")srcarg;");
            List attrInClass = MOF.getAttributes(cl, false);
            for (Iterator itAttr = attrInClass.iterator(); itAttr.hasNext();) {
                Attribute attribute = (Attribute) itAttr.next();
                // Internal, classifier-level and volatile attributes are not transferred.
                if (_generator.hasTag(attribute, MDFTag.INTERNAL))
                    continue;
                if (ScopeKindEnum.CLASSIFIER_LEVEL == attribute.getScope()) {
                    continue;
                }
                if (((MOFAttributeImpl) attribute).isVolatile())
                    continue;
                if (attribute.getType() instanceof DataType) {
                    if (_jmi.isMultiple(attribute)) {
                        sblock();
                        // The copy is taken before src's collection is cleared. Clearing first
                        // would leave nothing to hand to collectionSetting.
                        if (_jmi.isList(attribute))
                            line("List c = new ArrayList( src." + _jmi.accessor(attribute) + " );");
                        else
                            line("Set c = new HashSet( src." + _jmi.accessor(attribute) + " );");
                        line("src." + _jmi.accessor(attribute) + ".clear();");
                        line("collectionSetting(" + _jmi.getter(_jmi.genName(attribute)) + ", c);");
                        eblock();
                    } else {
                        line(_jmi.mutator(attribute, "src." + _jmi.accessor(attribute)) + ";");
                    }
                }
                if (attribute.getType() instanceof MofClass) {
                    if (_jmi.isMultiple(attribute)) {
                        sblock();
                        if (_jmi.isList(attribute))
                            line("List c = new ArrayList( src." + _jmi.accessor(attribute) + " );");
                        else
                            line("Set c = new HashSet( src." + _jmi.accessor(attribute) + " );");
                        line("src." + _jmi.accessor(attribute) + ".clear();");
                        line("collectionSetting(" + _jmi.getter(_jmi.genName(attribute)) + ", c); // check if OK");
                        eblock();
                    } else {
                        String ctype = _jmi.type(attribute.getType());
                        sblock();
                        line(ctype + " c = src." + _jmi.accessor(attribute) + ";");
                        // The source reference is nulled before this object takes it, so the value
                        // is never held by both.
                        sif("c != null");
                        line("src." + _jmi.mutator(attribute, "(" + ctype + ")null") + ";");
                        line("this." + _jmi.mutator(attribute, "c") + ";");
                        eif();
                        eblock();
                    }
                }
            }
            List ref2
                    = MOF.getAttachedEnds(cl, false);
            for (Iterator ref2it = ref2.iterator(); ref2it.hasNext();) {
                AssociationEnd asEnd2 = (AssociationEnd) ref2it.next();
                AssociationEnd asEnd1 = _jmi.oppositeEnd(asEnd2);
                _jmi.implType(asEnd2.getType());
                String type1 = _jmi.implType(asEnd1.getType());
                // For an ordered end, src is replaced by this at the same index in each opposite's
                // list. For example, [a, src, b] becomes [a, this, b]; removing and re-adding at
                // pos keeps neighbours in place.
                if (_jmi.isOrdered(asEnd2)) {
                    if (_jmi.isMultiple(asEnd1)) {
                        // Iterates an array snapshot, so the loop body changing the relation
                        // cannot disturb iteration.
                        sforeach("src." + _jmi.getter(_jmi.genName(asEnd1)) + ".toArray()", type1, "c");
                        line("int pos = c." + _jmi.getter(_jmi.genName(asEnd2)) + ".indexOf(src);");
                        line("c." + _jmi.getter(_jmi.genName(asEnd2)) + ".remove(pos);");
                        line("c." + _jmi.getter(_jmi.genName(asEnd2)) + ".add( pos, this );");
                        eforeach();
                    } else {
                        sblock();
                        line(type1 + " c = (" + type1 + ")src." + _jmi.getter(_jmi.genName(asEnd1)) + ";");
                        sif("c != null");
                        line("int pos = c." + _jmi.getter(_jmi.genName(asEnd2)) + ".indexOf(src);");
                        line("c." + _jmi.getter(_jmi.genName(asEnd2)) + ".remove(pos);");
                        line("c." + _jmi.getter(_jmi.genName(asEnd2)) + ".add( pos, this );");
                        eif();
                        eblock();
                    }
                } else {
                    if (_jmi.isMultiple(asEnd1)) {
                        sblock();
                        if (_jmi.isOrdered(asEnd1))
                            line("List c = new ArrayList( src." + _jmi.getter(_jmi.genName(asEnd1)) + " );");
                        else
                            line("Set c = new HashSet( src." + _jmi.getter(_jmi.genName(asEnd1)) + " );");
                        line("src." + _jmi.getter(_jmi.genName(asEnd1)) + ".clear();");
                        line("collectionSetting(" + _jmi.getter(_jmi.genName(asEnd1)) + ", c);");
                        eblock();
                    } else {
                        String ctype = _jmi.type(asEnd1.getType());
                        sblock();
                        line(ctype + " c = src." + _jmi.getter(_jmi.genName(asEnd1)) + ";");
                        sif("c != null");
                        // Same move as for object attributes: detach from src, then attach to
                        // this.
                        line("src." + _jmi.setter(_jmi.genName(asEnd1), "(" + _jmi.type(asEnd1.getType()) + ")null") + ";");
                        line("this." + _jmi.setter(_jmi.genName(asEnd1), "c") + ";");
                        eif();
                        eblock();
                    }
                }
            }
            eif();
        }
        eblock();
    }

    private void generateInternalElementHandlers() {
        /************************************************************
         handlers for element-events of orderable
         ************************************************************/
        Collection contents = _jmi.elementsByType(thisCls);
        for (Iterator itCont = contents.iterator(); itCont.hasNext();) {
            TypedElement tElement = (TypedElement) itCont.next();
            if (tElement instanceof AssociationEnd) {
                AssociationEnd asEnd1 = (AssociationEnd) tElement;
                AssociationEnd asEnd2 = _jmi.oppositeEnd(asEnd1);
                if (!_jmi.isOrdered(asEnd2)) {
                    break;
                }
            }
        }

        generateInternalElementAdded();
        generateInternalElementRemoved();

    }

    /**
     * Generates a switch over collection ids. Each id of an end in these classes logs the change
     * before firing the event, and unknown ids go to the superclass.
     */
    protected void generateInternalElementAdded() {
        /**********
         * Add
         **********/
        sline("public void internalElementAdded( "+MDFListImpl.class.getCanonicalName()+" list, ");
        println("int collectionId, Object addedElement )");
        sblock();
        // Both flags are read once, so nothing runs when neither events nor a change log are
        // wanted.
        line("boolean needEvent = needEvent();");
        line("boolean needChangeLog = mdfNeedChangeLog();");
        sif("needEvent || needChangeLog");
        line("switch(collectionId) ");
        sblock();
        Set modifedClasses = notImpl();
        for (Iterator modClasses = modifedClasses.iterator(); modClasses.hasNext();) {
            MofClass cl = (MofClass) modClasses.next();

            Collection contents = _jmi.elementsByType(cl);
            for (Iterator itCont = contents.iterator(); itCont.hasNext();) {
                TypedElement tElement = (TypedElement) itCont.next();
                if (tElement instanceof AssociationEnd) {
                    AssociationEnd asEnd1 = (AssociationEnd) tElement;
                    AssociationEnd asEnd2 = _jmi.oppositeEnd(asEnd1);
                    _jmi.genName(asEnd2);

                    line("case " + _jmi.genCollectionId(asEnd2) + " :");
                    sif("needChangeLog");
                    line("mdfChangeLogRelationAdd(this, \"" + getRefName(asEnd1) + "\", \"" + getRefName(asEnd2) + "\", (" + MDFObject.class.getCanonicalName() + ") addedElement);");
                    eif();
                    generateModificationDocumentation(thisCls);
                    sif("needEvent");
                    line("fireItemAdd( " + "\"" + getName(asEnd2) + "\", addedElement ); //fired rolename changed to other side");
                    eif();
                    line("break;");
                }
            }
        }
        // The default branch keeps ids of inherited ends working.
        line("default: super.internalElementAdded(list, collectionId, addedElement);");
        eblock();
        eif();
        eblock();
    }

    /**
     * True only when both ends are sets.
     */
    protected boolean isSetSetAssociation(AssociationEnd asEnd1, AssociationEnd asEnd2) {
        if (_jmi.isSet(asEnd1) && _jmi.isSet(asEnd2))
            return true;
        return false;
    }

    /**
     * Mirror of internalElementAdded for removals; keep both switches in step.
     */
    protected void generateInternalElementRemoved() {
        /**********
         * Delete
         **********/
        sline("public void internalElementRemoved(" + MDFListImpl.class.getCanonicalName() + " list, ");
        println("int collectionId, Object removedElement )");
        sblock();
        line("boolean needEvent = needEvent();");
        line("boolean needChangeLog = mdfNeedChangeLog();");
        sif("needEvent || needChangeLog");
        line("switch(collectionId) ");
        sblock();
        Set modifedClasses = notImpl();

        for (Iterator modClasses = modifedClasses.iterator(); modClasses.hasNext();) {
            MofClass cl = (MofClass) modClasses.next();
            Collection contents = _jmi.elementsByType(cl);
            for (Iterator itCont = contents.iterator(); itCont.hasNext();) {
                TypedElement tElement = (TypedElement) itCont.next();
                if (tElement instanceof AssociationEnd) {
                    AssociationEnd asEnd1 = (AssociationEnd) tElement;
                    AssociationEnd asEnd2 = _jmi.oppositeEnd(asEnd1);
                    _jmi.genName(asEnd2);

                    line("case " + _jmi.genCollectionId(asEnd2) + " :");
                    sif("needChangeLog");
                    line("mdfChangeLogRelationRemove(this, \"" + getRefName(asEnd1) + "\", \"" + getRefName(asEnd2) + "\", (" + MDFObject.class.getCanonicalName() + ") removedElement);");
                    eif();
                    generateModificationDocumentation(thisCls);
                    sif("needEvent");
                    line("fireItemRemove( " + "\"" + getName(asEnd2) + "\", removedElement ); //fired rolename changed to other side");
                    eif();
                    line("break;");
                }
            }
        }
        // The default branch keeps ids of inherited ends working.
        line("default: super.internalElementRemoved(list, collectionId, removedElement);");
        eblock();
        eif();
        eblock();
    }

    /**
     * True only when both ends have an upper bound of 1.
     */
    protected boolean isRefRefAssociation(AssociationEnd asEnd1, AssociationEnd asEnd2) {
        if (upper(asEnd1) == 1 && upper(asEnd2) == 1) {
            return true;
        }
        return false;
    }


    //section isInstance-level attributes
    protected boolean isInstanceLevelAttribute(Object cont) {
        // True only for non-derived instance-level attributes; any other object gives false.
        if (cont instanceof Attribute) {
            Attribute a = (Attribute) cont;
            if (ScopeKindEnum.INSTANCE_LEVEL == a.getScope() &&
                    !a.isDerived())
                return true;
            else return false;
        }
        return false;
    }

}
