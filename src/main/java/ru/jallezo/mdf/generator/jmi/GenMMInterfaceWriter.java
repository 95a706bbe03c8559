/*
 * Generates Java source text from a JMI/MOF metamodel: interface declarations for attributes and
 * references, relation-info constants, constructors, package-navigation methods and expressions
 * that convert between boxed objects and model types. Every emit goes through the inherited writer
 * calls (line, sline, println, sblock/eblock, sif/eif), so the order of calls is the order of the
 * generated text. Naming and type questions go to the static _jmi helper, and tag questions go to
 * the inherited _generator. _jmi is shared by all instances and is set only by the four-argument
 * constructor, so that constructor must have run before any method here that reads _jmi.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.log.Log;

import com.elredor.generalStore.model.GOutOfBoundsException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Parameter;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFComplexTypeRelationInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFStructImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;

/**
 * Класс генерирует java-интерфейсы для кадого класса, структуры и ассоциации.
 */
public class GenMMInterfaceWriter extends GenMMWriter
{

    /**
     * Fragments and fully qualified type names pasted into generated code. The class-based ones
     * come from Class.getName, so they follow the real types on the classpath.
     */
    public static final String PRIV_METH = "private static final Method ";
    public static final String REF_OBJECT = RefObject.class.getName();
    public static final String OBJECT = "Object";
    public static final String REF_CLASS = RefClass.class.getName();
    public static final String MOF_CLASS = MofClass.class.getName();
    public static final String ASC_END = AssociationEnd.class.getName();
    public static final String REF_PACKAGE = RefPackage.class.getName();
    public static final String MDF_CLASS = MDFClass.class.getName();
    public static final String MDF_PACKAGE = MDFPackage.class.getName();
    public static final String MDF_OBJECT = MDFObject.class.getName();

    public static final String PUB_FIN = "public final ";
    public static final String REF_STRUCT = RefStruct.class.getName();
    public static final String REF_ENUM = RefEnum.class.getName();
    public static final String MDF_STRUCT_IMPL = MDFStructImpl.class.getName();
    public static final String REF_ASSOCIATION = RefAssociation.class.getName();
    public static final String MDF_BASE_OBJECT_IMPL = MDFBaseObjectImpl.class.getName();
    /**
     * A ready-made throws clause built from the JMI NotFoundException class name.
     */
    public static final String THROWS_NOT_FOUND = "throws "+ NotFoundException.class.getName();

    /**
     * Static, so one instance is shared by every writer. The most recent call of the four-argument
     * constructor replaces it for all instances, including those built from CommonState.
     */
    public static JMIUtil _jmi = null;

    public static final String FLAG_BLOCK_NAME = "_flagBlock";
    /**
     * Public and not final, so any code can change this value at run time.
     */
    public static int FLAG_BLOCK_SIZE = 8;


    /**
     * Besides the superclass setup, overwrites the shared static _jmi that all generation methods
     * use.
     */
    public GenMMInterfaceWriter(GenMM generator, String javaPackage, String fileName, JMIUtil jmi) throws IOException {
        super(generator, javaPackage, fileName);
        _jmi = jmi;
    }

    /**
     * Leaves _jmi untouched, so writers built this way use whatever helper an earlier constructor
     * stored.
     */
    public GenMMInterfaceWriter(CommonState state) {
        super(state);
    }

    /**
     * True only when the data type's direct container is a MofClass; dataTypePackage uses this to
     * take the package from the container's container.
     */
    public boolean isDataTypeInner(DataType dt) {
        return dt.getContainer() instanceof MofClass;
    }

    /**
     * Scans the association's contents in order and returns the first AssociationEnd that is not
     * the given object, compared by identity. For a normal two-ended association this is the other
     * end; with no second end a RuntimeException is thrown.
     */
    public AssociationEnd oppositeEnd(AssociationEnd ae) {
        Association a = (Association) ae.getContainer();
        for (final Iterator it = a.getContents().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof AssociationEnd && o != ae) {
                return (AssociationEnd) o;
            }
        }
        throw new RuntimeException("bad model, association only with one end.");
    }

    public String vname(final ModelElement me) {
        if (me instanceof AssociationEnd) {
            return vname(_jmi.genName(me));
        }
        return vname(_jmi.genName(me));
    }

    /* control for nullPointerException */
    public void nullPointerExceptionControl(String varName) {
        sif(varName + " == null");
        line("throw new NullPointerException();");
        eif();
    }

    /**
     * Emits an early return of the given expression when the checked value is not an MDFObject, so
     * generated code after this guard can treat the value as one.
     */
    public void mdfInstance(String checkedObject, String resultOfRefObject) {
        sif("!(" +
            checkedObject +
            " instanceof " + MDFObject.class.getCanonicalName() + ")"
           );
        line("return " + resultOfRefObject + ";");
        eif();
    }

    /**
     * check upper bounds from multiplicity of association end attached to collection
     */
    public void upperBoundsControl(final AssociationEnd aend) {
        // An upper bound of 0 is rejected at generation time. A negative bound, the MOF marker for
        // unbounded, emits nothing. A positive bound such as 5 emits "if( checkUpperBound &&
        // list.size() >= 5)" followed by a throw, so the surrounding generated method must declare
        // checkUpperBound and list.
        final int upper = aend.getMultiplicity().getUpper();
        if (upper == 0) {
            throw new JMIIllegalModelException("illegal upper-bounds 0 for " + _jmi.implType(aend.getType()));
        }
        else if (upper > 0) {	//0 - always error in refers
            line("if( checkUpperBound && list.size() >= " + upper + ")");
            sblock();
            line("throw new "+ GOutOfBoundsException.class.getName()+"(\"\", this, " + upper + ");");
            eblock();
        }
    }

    /**
     * With a primary reference on the end, uses the reference's name; otherwise joins the
     * association's Java type, a dot and the end's own name.
     */
    protected String getRefName(AssociationEnd aEnd) {
        Reference ref = _jmi.primaryReferenceTo(aEnd);
        if (ref != null) {
            return getName(ref);
        }
        else {
            return _jmi.type((Association) aEnd.getContainer()) + "." + getName(aEnd);
        }
    }

    /**
     * Returns the owning class's fully qualified name plus the reference name, or null when the
     * end has no primary reference. The warning is logged only for navigable ends, and callers
     * must handle the null.
     */
    protected String getRefNameFullyQualified(AssociationEnd aend) {
        Reference ref = _jmi.primaryReferenceTo(aend);
        if (ref != null) {
            MofClass cls = (MofClass) ref.getContainer();
            String c = _jmi.getFullyQualifiedName(cls);
            return c + "." + getName(ref);
        }
        else {
            if (aend.isNavigable()) {
                String cName = _jmi.type((Association) aend.getContainer());
                String aerName = getName(aend);
                String msg = "in association:" + cName + " AssociationEnd:" + aerName + " has no reference.";
                Log.warning("no role on associationEnd: " + msg);
            }
        }
        return null;
    }


    /**
     * Dispatches on the element kind; Attribute is a StructuralFeature, so it takes that branch.
     * Any other TypedElement, such as a StructureField, gets a RuntimeException.
     */
    protected boolean isOrdered(TypedElement type) {
        if (type instanceof AssociationEnd) {
            AssociationEnd ae = (AssociationEnd) type;
            return isOrdered(ae.getMultiplicity());
        }
        else if (type instanceof StructuralFeature) {
            StructuralFeature sf = (StructuralFeature) type;
            return isOrdered(sf.getMultiplicity());
        }
        else if (type instanceof Parameter) {
            Parameter param = (Parameter) type;
            return isOrdered(param.getMultiplicity());
        }

        throw new RuntimeException();
    }

    protected boolean isOrdered(MultiplicityType mult) {
        return mult.isOrdered();
    }


    /**
     * Unlike isOrdered, Parameter is not handled here and falls through to the RuntimeException.
     */
    protected boolean isUnique(TypedElement type) {
        if (type instanceof StructuralFeature) {
            StructuralFeature sf = (StructuralFeature) type;
            return isUnique(sf.getMultiplicity());
        }
        else if (type instanceof AssociationEnd) {
            AssociationEnd ae = (AssociationEnd) type;
            return isUnique(ae.getMultiplicity());
        }

        throw new RuntimeException();
    }

    protected boolean isUnique(MultiplicityType mult) {
        return mult.isUnique();
    }


    protected boolean isChangeable(StructuralFeature sf) {
        return sf.isChangeable();
    }


    /**
     * Emits, in this order, an optional name constant, the getter, the setter and the unit getter.
     * An untyped attribute stops generation with a GGenException that names it and gives its XMI
     * id.
     */
    protected void generateAttribute(Attribute attr) throws GGenException {
        Classifier type = attr.getType();
        if (type == null) {
            String name = attr.getName();
            String mes = MessageFormat.format("Untyped Attribute {0} with XMIID {1}", new String[]{name, attr.getXMIID()});
            throw new GGenException(mes);
        }

        final MultiplicityType m = attr.getMultiplicity();
        // Attributes whose data type sits in the same container as the attribute use the
        // inner-type name; all others use the plain model type name.
        final String objectType = isInnerDataType(attr) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type);

        // No name constant is written when the name starts with a digit. An empty name makes
        // charAt(0) throw.
        if (!NameUtil.isDigit(attr.getName().charAt(0))) {
            final String quoted = "\"" + attr.getName() + "\"";
            line("public static final String " + NameUtil.getConstantName(attr.getName()) + " = " + quoted + ";");
        }
        generateAttrAccessor(attr, m, objectType);
        generateAttrMutator(attr, m, objectType);
        generateUnitAccessor(attr);

    }

    /**
     * Генерирует аксессор для единицы измерения.
     *
     * @param  attr аттрибут для которого генерируется аксессор
     */
    private void generateUnitAccessor(Attribute attr) {
        // Only the first tag whose id is "unit" counts. When there is one, a "unitOf" getter
        // declaration built from NameUtil.uname of the attribute name is emitted, preceded by a
        // marker comment.
        Tag unitTag = null;

        for (Iterator j = attr.getTag().iterator(); j.hasNext();) {
            Tag curTag = (Tag) j.next();
            if ("unit".equals(curTag.getTagId())) {
                unitTag = curTag;
                break;
            }
        }

        if (unitTag != null) {
            line("// generated by " + this.getClass().getSimpleName() + "#generateUnitAccessor");
            line("public String unitOf" + NameUtil.uname(attr.getName()) + "();");
        }
    }


    /**
     * A narrower test than isDataTypeInner: the attribute's type must be a DataType whose
     * container is the very same object as the attribute's container.
     */
    protected final boolean isInnerDataType(Attribute attr) {
        final Classifier type = attr.getType();
        if (type instanceof DataType && type.getContainer() == attr.getContainer()) {
            return true;
        }
        return false;
    }

    /**
     * Generate reference methods;
     * <p/>
     * This generator support multiplicity 1 references as single valued
     * properties</p>
     */
    protected void generateReference(Reference r) {
        // Three cases. An upper bound of 1 gives a single getter, plus a setter when the
        // referenced end is changeable. A case that _jmi.isMultiple accepts gives a collection
        // getter. Anything else, such as upper 0, ends in a RuntimeException that reports the name
        // and bounds.
        final MultiplicityType m = r.getMultiplicity();
        final AssociationEnd aEnd = r.getReferencedEnd();
        final Classifier type = aEnd.getType();
        final String objectType = _jmi.type(type);
        if (!NameUtil.isDigit(r.getName().charAt(0))) {
            final String quoted = "\"" + r.getName() + "\"";
            line("public static final String " + NameUtil.getConstantName(r.getName()) + " = " + quoted + ";");
        }
        // The relation-info constant is emitted before the accessors, so it precedes them in the
        // generated interface.
        generateRelationInfo(r);
        if (m.getUpper() == 1) {
            writeComment(r);
            line("public " + objectType + " " + _jmi.accessor(r) + ";");
            // Changeability is taken from the referenced association end, not from the Reference
            // itself.
            if (aEnd.isChangeable()) {
                writeComment(r);
                line("public void " + _jmi.setterName(getName(r)) + "(" + objectType + " newValue);");
            }
        }
        else if (_jmi.isMultiple(r)) {
            // When any direct or indirect supertype already declares a reference of the same name,
            // the accessor line is written behind "//", which turns it into a comment in the
            // generated source, and a warning is logged.
            final MofClass cls = (MofClass) r.getContainer();
            final List sList = cls.getSupertypes();
            String comment = "";
            if (hasReferenceInSupertypes(sList, r.getName())) {
                comment = "// (defined in super-class) ";
                Log.warning("Reference {0} already exists in super-class.", new Object[]{r.getName()});
            }
            // The collection interface type is derived from the referenced end's multiplicity, not
            // from the reference's multiplicity read above.
            MultiplicityType mt = r.getReferencedEnd().getMultiplicity();
            writeComment(r);
            line(comment + "public " + _jmi.javaCollectionInterface(objectType, mt) + " " + _jmi.accessor(r) + ";");
        }
        else {
            throw new RuntimeException("r.getName() == " + r.getName() + "; " +
                                       "lower = " + m.getLower() + ";  " +
                                       "upper = " + m.getUpper());
        }
    }

    /**
     * Генерирует информацию о существующей связи
     *
     * @param r - ссылка
     */
    protected void generateRelationInfo(final Reference r) {
        // The referenced end is the target, and the reference's name names the constant.
        generateRelationInfo(r.getReferencedEnd(), r.getName());
    }

    /**
     * The relation-info constant named after name for the end target, read from the interface of
     * the type of its opposite end (also for ends that no reference exposes).
     */
    protected void generateRelationInfo(final AssociationEnd target, final String name) {
        // The source is the target's opposite end. Each property of either end ORs an
        // MDFRelationInfo bit into flag and appends a readable label. For example, a multiple,
        // ordered target with a composite source gives
        // TO_TARGET_IS_MULTIPLE|TO_TARGET_IS_ORDERED|TO_SOURCE_IS_COMPOSITE, and the comment
        // "//TO_TARGET_IS_MULTIPLE; TO_TARGET_IS_ORDERED; TO_SOURCE_IS_COMPOSITE;
        // OppositeRoleName: ..." is emitted.
        final AssociationEnd source = _jmi.oppositeEnd(target);
        // Accumulated as a short and written into the generated code as its decimal value behind a
        // "(short)" cast.
        short flag = 0x0000;
        final StringBuffer flags = new StringBuffer();
        boolean hasComplexTypes = false;
        Set typeOfs = null;
        if (_jmi.isMulti(target)) {
            flag |= MDFRelationInfo.TO_TARGET_IS_MULTIPLE;
            appendFlag(flags, "TO_TARGET_IS_MULTIPLE");
        }
        if (_jmi.isOrdered(target)) {
            flag |= MDFRelationInfo.TO_TARGET_IS_ORDERED;
            appendFlag(flags, "TO_TARGET_IS_ORDERED");
        }
        if (_generator.hasTag(target, MDFTag.REQUIRES_SHARED_LOCK)) {
            flag |= MDFRelationInfo.TO_TARGET_IS_REQUIRES_SHARED_LOCK;
            appendFlag(flags, "TO_TARGET_IS_REQUIRES_SHARED_LOCK");
        }
        if (isComposite(target)) {
            flag |= MDFRelationInfo.TO_TARGET_IS_COMPOSITE;
            appendFlag(flags, "TO_TARGET_IS_COMPOSITE");
        }
        // For a TYPE_OF end, collects the end's type plus every subtype reachable through subtypes
        // tagged COMPLEX_TYPE. A non-empty result switches the output to the complex-type variant
        // and becomes the set that the generated evaluator checks.
        if (_generator.hasTag(target, MDFTag.TYPE_OF)) {
            flag |= MDFRelationInfo.TO_TARGET_IS_TYPE_OF;
            appendFlag(flags, "TO_TARGET_IS_TYPE_OF");

            // The filter also stops the walk: an untagged subtype is neither added nor searched
            // for further subtypes.
            Set<MofClass> typeOfSubtypes = getAllSubTypes((MofClass)target.getType(), new ITypesFilter() {

				@Override
				public boolean shouldAddType(MofClass mc) {
					return _generator.hasTag(mc, MDFTag.COMPLEX_TYPE);
				}
			});
            // getAllSubTypes always puts the starting type into the set without consulting the
            // filter, so an untagged end type has to be removed here.
            if (!_generator.hasTag(target.getType(), MDFTag.COMPLEX_TYPE))
            	typeOfSubtypes.remove(target.getType());
            if (!typeOfSubtypes.isEmpty()) {
                hasComplexTypes = true;
                appendFlag(flags, "SOURCE_IS_COMPLEX_TYPE");
                typeOfs = typeOfSubtypes;
            }
        }
        if (_generator.hasTag(target, MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE)) {
            flag |= MDFRelationInfo.TO_TARGET_IS_IGNORE_LOCK;
            appendFlag(flags, "TO_TARGET_IS_IGNORE_LOCK");
        }


        if (_jmi.isMulti(source)) {
            flag |= MDFRelationInfo.TO_SOURCE_IS_MULTIPLE;
            appendFlag(flags, "TO_SOURCE_IS_MULTIPLE");
        }
        if (_jmi.isOrdered(source)) {
            flag |= MDFRelationInfo.TO_SOURCE_IS_ORDERED;
            appendFlag(flags, "TO_SOURCE_IS_ORDERED");
        }
        if (_generator.hasTag(source, MDFTag.REQUIRES_SHARED_LOCK)) {
            flag |= MDFRelationInfo.TO_SOURCE_IS_REQUIRES_SHARED_LOCK;
            appendFlag(flags, "TO_SOURCE_IS_REQUIRES_SHARED_LOCK");
        }
        if (isComposite(source)) {
            flag |= MDFRelationInfo.TO_SOURCE_IS_COMPOSITE;
            appendFlag(flags, "TO_SOURCE_IS_COMPOSITE");
        }
        // Same collection for the source end. Its types are merged into any set already gathered
        // for the target, so the evaluator answers for both ends.
        if (_generator.hasTag(source, MDFTag.TYPE_OF)) {
            flag |= MDFRelationInfo.TO_SOURCE_IS_TYPE_OF;
            appendFlag(flags, "TO_SOURCE_IS_TYPE_OF");

            Set<MofClass> typeOfSubtypes = getAllSubTypes((MofClass)source.getType(), new ITypesFilter() {

				@Override
				public boolean shouldAddType(MofClass mc) {
					return _generator.hasTag(mc, MDFTag.COMPLEX_TYPE);
				}
			});
            if (!_generator.hasTag(source.getType(), MDFTag.COMPLEX_TYPE))
            	typeOfSubtypes.remove(source.getType());
            if (!typeOfSubtypes.isEmpty()) {
                hasComplexTypes = true;
                appendFlag(flags, "SOURCE_IS_COMPLEX_TYPE");
                // When the target produced no set, the source's set is used directly; otherwise it
                // is added into the target's set, which that set object then keeps.
                if (typeOfs == null)
                	typeOfs = typeOfSubtypes;
                else
                	typeOfs.addAll(typeOfSubtypes);
            }
        }
        if (_generator.hasTag(source, MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE)) {
            flag |= MDFRelationInfo.TO_SOURCE_IS_IGNORE_LOCK;
            appendFlag(flags, "TO_SOURCE_IS_IGNORE_LOCK");
        }
        if (_generator.hasTag(source, MDFTag.IS_ORDER_RELEVANT)) {
            flag |= MDFRelationInfo.TO_SOURCE_IS_ORDER_RELEVANT;
            appendFlag(flags, "TO_SOURCE_IS_ORDER_RELEVANT");
        }


        // Checked after the source properties. This only moves the label within the comment; the
        // OR-ed flag value is the same in any order.
        if (_generator.hasTag(target, MDFTag.IS_ORDER_RELEVANT)) {
            flag |= MDFRelationInfo.TO_TARGET_IS_ORDER_RELEVANT;
            appendFlag(flags, "TO_TARGET_IS_ORDER_RELEVANT");
        }

        // Always appended last, so the emitted flag comment is never empty even when no bit is
        // set.
        appendFlag(flags, "OppositeRoleName: " + _jmi.getName(source));

        line("//" + flags.toString());

        // Without complex types, emits a plain MDFRelationInfo constant from the flag and the
        // target/source constant reference that _jmi supplies.
        if (!hasComplexTypes)
        {
            line(
                "public static final " +
                MDFRelationInfo.class.getCanonicalName() + " " +
                _jmi.getRelationInfoConstant(name) +
                " = new " +
                MDFRelationInfo.class.getCanonicalName() +
                "((short)" + flag +
                "," +
                _jmi.getConstantFullyQualified(target, source) + ");");
        }
        else
        {
            // With complex types, emits an MDFComplexTypeRelationInfo whose third argument is an
            // anonymous IMDFComplexTypeEvaluator; the statement is closed by the "});" line after
            // its method body.
            line(
                "public static final " +
                MDFRelationInfo.class.getCanonicalName() + " " +
                _jmi.getRelationInfoConstant(name) +
                " = new " +
                MDFComplexTypeRelationInfo.class.getCanonicalName() +
                "((short)" + flag +
                "," +
                _jmi.getConstantFullyQualified(target, source) +
                ", new " + IMDFComplexTypeEvaluator.class.getCanonicalName() + "()" +
                "{"
                );

            line("public boolean isComplexType(String objectClass)");
                sblock();
                    // One if per collected type. The class is matched by comparing its plain MOF
                    // name with the objectClass argument, and the body falls through to return
                    // false.
                    generateComplexTypeChecks("objectClass", typeOfs);
                eblock();
            line("});");
        }
    }


    private String generateComplexTypeChecks(String objectClassVariable, Set<MofClass> typeOfs) {
        StringBuffer result = new StringBuffer();
        // The emitted checks follow the HashSet iteration order, which can vary, but the generated
        // method answers the same either way because each check returns true on its own.
        for(MofClass mc : typeOfs) {
            sif("\"" + mc.getName() + "\".equals(" + objectClassVariable + ")");
            line("return true;");
            eif();
        }
        line("return false;");
        return result.toString();
    }

    /**
     * Сливает текстовые фрагменты описывающие свойства связи
     * @param flags - Буфер для складывания свойств
     * @param part - строка представляющая свойство
     */
    private void appendFlag(final StringBuffer flags, final String part) {
        // The "; " separator goes only between parts: appending "A" to an empty buffer and then
        // "B" gives "A; B".
        if (flags.length() != 0) {
            flags.append("; ");
        }
        flags.append(part);
    }

    /**
     * Проверка по иерархии суперклассов, существует ли еще ссылка с таким же именем
     */
    private boolean hasReferenceInSupertypes(List superClasses, final String refName) {
        // A depth-first search over the supertype graph. Each supertype's direct contents are
        // checked for a Reference with an equal name before its own supertypes are searched. A
        // class reachable by several paths is visited once per path, since no visited set is kept.
        for (Iterator i = superClasses.iterator(); i.hasNext();) {
            final MofClass mc = (MofClass) i.next();
            final List contents = mc.getContents();
            for (Iterator j = contents.iterator(); j.hasNext();) {
                Object elem = j.next();
                if (elem instanceof Reference) {
                    Reference reference = (Reference) elem;
                    if (refName.equals(reference.getName())) {
                        return true;
                    }
                }
            }
            if (hasReferenceInSupertypes(mc.getSupertypes(), refName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits a braced block whose only statement throws a RuntimeException reporting that the
     * method is not implemented.
     */
    protected void block() {
        sblock();
        line("throw new RuntimeException(\" !!! NOT IMPLEMENTED !!!\");");
        eblock();
    }

    /**
     * Emits a constructor named from the element and suffix that takes the outermost package
     * implementation and passes it to super.
     */
    protected void generateConstructors(ModelElement any, final String suffix) {
        line("public " + _jmi.nameOfClass(name(any), suffix) + "(" + MDFOutermostPackageImpl.class.getName() + " r)");
        sblock();
        line("super(r);");
        eblock();
    }

    /**
     * Like generateConstructors, but fixes two settings as literals at generation time. Container
     * support is true only when both container-support flags of _jmi are set, and rights
     * management follows the authority-check flag.
     */
    protected void generateConstructorsForOutermostPackage(ModelElement any, final String suffix) {
        line("public " + _jmi.nameOfClass(name(any), suffix) + "(" + MDFOutermostPackageImpl.class.getName() + " r)");
        sblock();
        line("super(r);");
        line("setResuableContainerSupport(" +
             (_jmi.isGenerateContainerSupport() && _jmi.isContainerSupportInOutermostEnabled()) +
             ");");
        line("_isRightsManagementInitiallyEnabled = " +
             _jmi.isAuthorityCheckEnabled() +
             ";");
        eblock();
    }


    /**
     * Clearing after writing lets the caller fill the same buffer again for the next line.
     */
    protected void line(StringBuffer stringBuffer) {
        line(stringBuffer.toString());
        clearBuf(stringBuffer);
    }

    protected void clearBuf(StringBuffer stringBuffer) {
        stringBuffer.delete(0, stringBuffer.length());
    }

    /**
     * Returns a fresh copy, so callers such as extendedClass can remove entries without changing
     * the model's supertype list.
     */
    protected List<MofClass> superTypes(Classifier classifier) {
        return new ArrayList(classifier.getSupertypes());
    }

    protected List<StructureField> fields(DataType struct) {
        // Only StructureType is accepted; any other data type raises a RuntimeException that names
        // it.
        if (struct instanceof StructureType) {
            return getFields((StructureType) struct);
        }
        throw new RuntimeException("data type isn't struct. " + struct);
    }

    /**
     * A MofClass goes to _jmi.type. A DataType becomes its package, a dot and its interface name,
     * with the package chosen by dataTypePackage. Other classifiers throw.
     */
    protected String type(Classifier type) {
        if (type instanceof MofClass) {
            return _jmi.type(type);
        }
        else if (type instanceof DataType) {
            DataType dt = (DataType) type;
            return dataTypePackage(dt) + "." + nameOfInterface(dt);
        }
        else {
            throw new RuntimeException("associations until don't support: " + type);
        }
    }

    /**
     * Does nothing here; subclasses may override it to emit class-specific methods.
     */
    protected void refFeaturedMethods(MofClass class_) {
    }

    /**
     * Возвращает полностью квалифицированное название класа UtilProxy
     * @param c - MOF клас для которого возвращаем имя  UtilProxy -а
     * @return - UtilProxy
     */
    protected String utilQualifiedProxyName(final MofClass c)
    {
        // Joins the Java class package of the class's container with the class name plus the
        // "Class" suffix. The name goes through getName, so a substitute-name tag is honoured.
        StringBuffer proxyName = new StringBuffer();
        proxyName.append(_jmi.javaClassPackage(c.getContainer()));
        proxyName.append(".");
        proxyName.append(_jmi.nameOfClass(getName(c), "Class"));
        return proxyName.toString();
    }

    /**
     * An Attribute counts as composite when its type is a MofClass. An AssociationEnd counts when
     * its aggregation is the COMPOSITE constant, compared by identity. Other element kinds throw.
     */
    protected boolean isComposite(TypedElement elem) {
        if (elem instanceof Attribute) {
            return elem.getType() instanceof MofClass;
        }
        else if (elem instanceof AssociationEnd) {
            AssociationEnd ae = (AssociationEnd) elem;
            if (AggregationKindEnum.COMPOSITE == ae.getAggregation()) {
                return true;
            }
        }
        else {
            throw new RuntimeException();
        }

        return false;
    }

    /**
     * Определяет есть ли в противоположной роли к той, которую описывает данная ссылка, признак композита
     */
    public boolean isComposite(Reference ref) {
        // The opposite end of the referenced end is the end typed by the class that owns the
        // reference, so this is true when that owning class is the composite side of the
        // association.
        AssociationEnd referencedEnd = ref.getReferencedEnd();
        return isComposite(_jmi.oppositeEnd(referencedEnd));
    }

    /**
     * Attributes follow the same rule as isComposite; association ends are decided by the TYPE_OF
     * tag. Other kinds throw.
     */
    protected boolean isTypeOf(TypedElement elem) {
        if (elem instanceof Attribute) {
            return elem.getType() instanceof MofClass;
        }
        else if (elem instanceof AssociationEnd) {
            return _generator.hasTag(elem, MDFTag.TYPE_OF);
        }
        else
            throw new RuntimeException();
    }

    protected void genRefThis(String refAssocName, final String what, final boolean back, final String roleName, boolean nullCheckNeeded, String preset) {
        // Nothing is emitted when there is no association name and no back link. Otherwise the
        // output is an optional null guard, the preset (only when back is set), the ref call, and
        // then the container assignment with the role name.
        if (refAssocName != null || back) {
            if (nullCheckNeeded) {
                sif(what + " != null");
            }
            if ((preset != null) && (back)) {
                line(preset);
            }
            if (refAssocName != null) {
                line(_jmi.refThis(refAssocName, what));
            }
            if (back) {
                line("((" + MDFObjectImpl.class.getName() + ")" + what + ").mdfSetElementContainer((" + MDFFeatured.class.getName() + ")this,\"" + roleName + "\");");
            }
            if (nullCheckNeeded) {
                eif();
            }
        }
    }

    protected void genRefThis(String refAssocName, final String what, final boolean back, final String roleName) {
        // The short form emits no null guard and no preset.
        genRefThis(refAssocName, what, back, roleName, false, null);
    }

    protected void genUnrefThis(String unrefAssocName, final String what, final boolean back,
                                final String roleName, boolean nullCheckNeeded) {
        // Mirrors genRefThis. The back link is cleared only when the element currently has an
        // immediate composite. With container support on, a container-root element also detaches
        // its container from the parent container.
        if (unrefAssocName != null || back) {
            if (nullCheckNeeded) {
                sif(what + " != null");
            }
            if (unrefAssocName != null) {
                line(unrefThis(unrefAssocName, what));
            }
            if (back) {
                sif(what + ".refImmediateComposite() != null");
                line("((" + MDFObjectImpl.class.getName() + ")" + what + ").mdfSetElementContainer(null, null);");
                if (_jmi.isGenerateContainerSupport()) {
                    sif(what + ".mdfIsMDFContainerRoot()");
                    line(what + ".mdfGetMDFContainer().mdfSetParentContainer(null);");
                    eif();
                }
                eif();
            }
            if (nullCheckNeeded) {
                eif();
            }
        }
    }

    private String unrefThis(String unrefAssocName, final String what) {
        // Builds a statement that calls the _jmi-named unref method on the target with "this" as
        // the argument.
        return what + "." + _jmi.unref(unrefAssocName, "this") + ";";
    }


    protected void genUnrefThis(String unrefAssocName, final String what, final boolean back,
                                final String roleName) {
        genUnrefThis(unrefAssocName, what, back, roleName, false);
    }

    /**
     * Without implementation hierarchy the result is m plus all its supertypes. With it, the
     * supertypes of superFromXmi and superFromXmi itself are removed. For example, if m extends B,
     * B extends A and superFromXmi is B, only m remains. In every case the result contains m.
     */
    protected HashSet<MofClass> utilNotImpl(MofClass m, MofClass superFromXmi) {
        HashSet<MofClass> mofClss = new HashSet<MofClass>();
        if (!_jmi.isImplHierarchieEnabled()) {
            GenMM.getAllSupertypes(m, mofClss);
        } else {
            // With the hierarchy enabled but no supertypes and no superFromXmi, the set stays
            // empty here and ends up as just m.
            if (superFromXmi != null || m.getSupertypes().size() > 0) {
                HashSet<MofClass> tmps = new HashSet<MofClass>();
                GenMM.getAllSupertypes(m, mofClss);
                if (superFromXmi != null) {
                    GenMM.getAllSupertypes(superFromXmi, tmps);
                    mofClss.remove(superFromXmi);
                }
                mofClss.removeAll(tmps);
            }
        }
        mofClss.add(m);
        return mofClss;
    }

    protected void refBaseObjectMethods(ModelElement element) {
        // Climbs the container chain to the outermost package. An element without a container is
        // cast to MofPackage and used itself. The generated getter looks the package up through
        // repository.getMetaObject on first call and caches it in a field.
        final MofPackage _outpack = (MofPackage) element.getContainer();
        final String fullPackage;
        if (_outpack != null) {
            MofPackage temp = _outpack;
            while (temp.getContainer() != null) {
                temp = (MofPackage) temp.getContainer();
            }
            fullPackage = _jmi.javaInterfacePackage(temp) + "." + _jmi.nameOfInterface(temp) + "Package";
        }
        else {
            fullPackage = _jmi.javaInterfacePackage((MofPackage) element) + "." + _jmi.nameOfInterface(element) + "Package";
        }
        line("private " + fullPackage + " mdfOutermostPackage = null;");
        line("public " + REF_PACKAGE + " refOutermostPackage()");
        sblock();
        sif("mdfOutermostPackage == null");
        line("mdfOutermostPackage = (" + fullPackage + ")repository.getMetaObject(" + fullPackage + ".class);");
        eif();
        line("return mdfOutermostPackage;");
        eblock();

        // Emitted after the outermost-package getter, followed by mdfGetMofName, so these methods
        // appear in that order in the generated class.
        generateImmediatePackage(element);

        genMdfGetMofName(element);
    }

    /**
     * генерирует код для возвращения имени модели
     *
     * @param element
     */
    public void genMdfGetMofName(ModelElement element) {
        // Embeds the element's raw MOF name, not the substitute name, as a string literal.
        line("public String mdfGetMofName()");
        sblock();
        line("return \"" + element.getName() + "\";");
        eblock();
    }

    /**
     * Emits four getters that return, as string literals, the model and metamodel names and
     * versions read from the reader at generation time.
     */
    public void genMdfGetModelInfo(XMI11MOF13ReaderDOM reader) throws GGenException {
        // model name
        String funMName = "mdfGetModelName";
        line("public String " + funMName + "()");
        sblock();
        line("return \"" + reader.getModelName() + "\";");
        eblock();

        // model version
        String funMVersion = "mdfGetModelVersion";
        line("public String " + funMVersion + "()");
        sblock();
        line("return \"" + reader.getModelVersion() + "\";");
        eblock();

        // metamodel name
        funMName = "mdfGetMetaModelName";
        line("public String " + funMName + "()");
        sblock();
        line("return \"" + reader.getMetaModelName() + "\";");
        eblock();

        // metamodel version
        funMVersion = "mdfGetMetaModelVersion";
        line("public String " + funMVersion + "()");
        sblock();
        line("return \"" + reader.getMetaModelVersion() + "\";");
        eblock();
    }

    protected final String name(ModelElement modelElement) {
        return getName(modelElement);
    }

    /**
     * Builds a parameter list from the struct's fields in model order: fields x and y give "<type
     * of x> x, <type of y> y". A struct with no fields gives an empty string.
     */
    protected String fieldsParamList(DataType struct) {
        StringBuffer field = new StringBuffer();
        List fields = fields(struct);
        for (int i = 0; i < fields.size(); i++) {
            StructureField structureField = (StructureField) fields.get(i);
            field.append(scalarType(structureField))
                    .append(" ")
                    .append(name(structureField));

            if (i != fields.size() - 1) {
                field.append(", ");
            }
        }
        return field.toString();
    }

    /**
     * Prefixes each name with "__" and separates with commas: attributes a and b give "__a, __b".
     * An empty list gives "".
     */
    protected String methodInvokeParam(List<Attribute> list) {
        StringBuffer fields = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            final Attribute attr = list.get(i);
            fields.append("__").append(name(attr)).append(i != list.size() - 1 ? ", " : "");
        }

        return fields.toString();
    }

    /**
     * Names only, in field order: fields x and y give "x, y".
     */
    protected String fieldsParamInvokeList(StructureType struct) {
        StringBuffer field = new StringBuffer();
        List fields = fields(struct);
        for (int i = 0; i < fields.size(); i++) {
            StructureField structureField = (StructureField) fields.get(i);
            field
                    .append(name(structureField))
                    .append(i != fields.size() - 1 ? ", " : "");
        }
        return field.toString();
    }


    protected String scalarType(StructureField sField) {
        return _jmi.scalarType(sField.getType());
    }


    protected MofClass extendedClass(MofClass cls) {
        // A superclass is chosen only when implementation hierarchy is enabled and the class has
        // supertypes. MofFile classes use a file supertype or nothing; any other class takes the
        // first supertype in model order.
        if (_jmi.isImplHierarchieEnabled() && this.superTypes(cls).size() != 0) {
            if (cls instanceof MofFile) {
                final MofFile fileSuperType = GenMM.getAnyFileSuperType((MofFile) cls);
                if (fileSuperType != null) {
                    return fileSuperType;
                }

                //если нет суперфайлов - тогда null
                return null;
            }
            return this.superTypes(cls).remove(0);
        }
        return null;
    }

    protected int upper(MultiplicityType mult) {
        return mult.getUpper();
    }


    /**
     * Ends use the end's multiplicity and structural features their own; any other TypedElement
     * throws.
     */
    protected int upper(TypedElement type) {
        if (type instanceof AssociationEnd) {
            return upper(((AssociationEnd) type).getMultiplicity());
        }
        else if (type instanceof StructuralFeature) {
            return upper(((StructuralFeature) type).getMultiplicity());
        }
        else {
            throw new RuntimeException();
        }
    }


    protected void mdfGetInterfaceClass(Namespace namespace) {
        line("public Class mdfGetInterfaceClass()");
        sblock();
        // A package yields "<pkg>.<Name>Package.class", a class yields "<container
        // pkg>.<Name>Class.class" and an association yields "<container pkg>.<Name>.class"; any
        // other namespace throws.
        if (namespace instanceof MofPackage) {
            line("return " + _jmi.javaInterfacePackage(namespace) + "." + _jmi.nameOfInterface(namespace) + "Package.class;");
        }
        else if (namespace instanceof MofClass) {
            line("return " + _jmi.javaInterfacePackage(container(namespace)) + "." + _jmi.nameOfInterface(namespace) + "Class.class;");
        }
        else if (namespace instanceof Association) {
            line("return " + _jmi.javaInterfacePackage(container(namespace)) + "." + _jmi.nameOfInterface(namespace) + ".class;");
        }
        else {
            throw new RuntimeException();
        }

        eblock();
    }

    protected String scalarOrDualType(Classifier classifier) {
        // A dual type is written as the scalar form of its dereferenced data type; any other
        // classifier uses its ordinary Java type.
        return _jmi.isDualType(classifier) ? _jmi.scalarType((DataType) _jmi.dereference(classifier)) : _jmi.type(classifier);
    }

    protected String type(TypedElement type) {
        // Only features, association ends and structure fields carry a type this method handles;
        // anything else throws with the element in the message.
        if (type instanceof StructuralFeature ||
            type instanceof AssociationEnd ||
            type instanceof StructureField
           ) {
            return _jmi.type(type.getType());
        }
        else {
            throw new RuntimeException("typedElement is " + type);
        }
    }

    protected final String attributeTypeCreationType(final TypedElement type) {
        // Date-typed attributes report "byte"; every other element falls back to scalarOrDualType.
        if (type instanceof Attribute && _jmi.isDate(((Attribute) type).getType())) {
            return "byte";
        }
        else {
            return this.scalarOrDualType(type);
        }
    }

    protected final String scalarOrDualType(final TypedElement type) {
        // Inner data-type attributes use the inner type name, which bypasses the dual-type rule.
        if (type instanceof Attribute && this.isInnerDataType((Attribute) type)) {
            final Attribute attr = (Attribute) type;
            return _jmi.typeInnerDataType((DataType) attr.getType());
        }
        return this.scalarOrDualType(type.getType());
    }

    protected String colType(TypedElement type) {
        // An ordered multiplicity maps to java.util.List and an unordered one to
        // java.util.Collection.
        return isOrdered(type) ? "java.util.List" : "java.util.Collection";
    }

    private void generateImmediatePackage(final ModelElement element) {
        // Three outcomes. A nested package or a non-package element gets a cached getter for its
        // container's package interface. A top-level package imported by exactly one package gets
        // a cached getter for that importer. A top-level package with any other importer count
        // gets a getter that returns null.
        final MofPackage container = (MofPackage) element.getContainer();
        String fullPackage = null;
        if (element instanceof MofPackage) {
            if (container != null) {
                fullPackage = _jmi.javaInterfacePackage(container) + "." + _jmi.nameOfInterface(container) + "Package";
            }
        }
        else {
            fullPackage = _jmi.javaInterfacePackage(container) + "." + _jmi.nameOfInterface(container) + "Package";
        }

        if (element instanceof MofPackage && container == null) {
            final Collection importer = ((MofPackage) element).getImporter();

            // The importing package is the container of the single Import. When that package is
            // not itself imported, the repository object stands in for the immediate package;
            // otherwise the package is looked up through its generated interface.
            if (importer.size() == 1) {
                final MofPackage importingPackage = (MofPackage) ((Import) importer.iterator().next()).getContainer();
                line("private " + REF_PACKAGE + " mdfImmediatePackage = null;");
                line("public " + REF_PACKAGE + " refImmediatePackage()");
                sblock();
                sif("mdfImmediatePackage == null");
                if (importingPackage.getImporter().size() == 0) {
                    line("mdfImmediatePackage = (" + REF_PACKAGE + ")repository;");
                }
                else {
                    final String fullPack = _jmi.javaInterfacePackage(importingPackage) + "." +
                                            _jmi.nameOfInterface(importingPackage) + "Package";
                    line("mdfImmediatePackage = (" + fullPack + ")repository.getMetaObject(" + fullPack + ".class);");
                }
                eif();
                line("return mdfImmediatePackage;");
                eblock();
            }
            else {
                line("public " + REF_PACKAGE + " refImmediatePackage()");
                sblock();
                line("return null;");
                eblock();
            }
        }
        else {
            line("private " + fullPackage + " mdfImmediatePackage = null;");
            line("public " + REF_PACKAGE + " refImmediatePackage()");
            sblock();
            sif("mdfImmediatePackage == null");
            line("mdfImmediatePackage = (" + fullPackage + ")repository.getMetaObject(" + fullPackage + ".class);");
            eif();
            line("return mdfImmediatePackage;");
            eblock();
        }
    }

    private String dataTypePackage(DataType dt) {
        // Inner data types take the package of their container's container, which is the owning
        // class's package.
        if (isDataTypeInner(dt)) {
            return _jmi.javaInterfacePackage(outerOfContainer(dt));
        }
        else {
            return _jmi.javaInterfacePackage(container(dt));
        }
    }

    private String nameOfInterface(ModelElement e) {
        return _jmi.nameOfInterface(e);
    }

    protected void generateAttrMutator(final Attribute attribute, final MultiplicityType m, final String objectType) {
        // Setters are emitted only for changeable attributes with upper bound 1. An optional
        // attribute gets one object-typed setter. A single dual-typed attribute gets two
        // overloads, scalar first and then object. Attributes that are neither optional nor single
        // get none.
        if (m.getUpper() == 1 && isChangeable(attribute))

        {
            if (_jmi.isOptional(attribute)) {
                String mutator;
                mutator = objectType + " newValue";
                writeComment(attribute);
                line("public void " + _jmi.mutator(attribute, mutator) + ";");
            }
            else if (_jmi.isSingle(attribute)) {
                if (_jmi.isDualType(attribute.getType())) {
                    String mutator;
                    mutator = _jmi.scalarType((DataType) _jmi.dereference(attribute.getType())) + " newValue";
                    writeComment(attribute);
                    line("public void " + _jmi.mutator(attribute, mutator) + ";");

                    mutator = objectType + " newValue";
                    writeComment(attribute);
                    line("public void " + _jmi.mutator(attribute, mutator) + ";");
                }
                else {
                    String mutator;
                    mutator = objectType + " newValue";
                    writeComment(attribute);
                    line("public void " + _jmi.mutator(attribute, mutator) + ";");
                }
            }
        }
    }

    protected void generateAttrAccessor(final Attribute attribute, final MultiplicityType m, final String objectType) {

        // A multiple attribute gets a collection getter. With upper bound 1, an optional attribute
        // gets an object getter, and a single dual-typed one gets a scalar accessor plus a
        // separate object accessor.
        if (_jmi.isMultiple(attribute)) {
            final String typeInterface = _jmi.javaCollectionInterface(objectType, m);
            writeComment(attribute);
            line("public " + typeInterface + " " + _jmi.accessor(attribute) + ";");
        }
        else if (m.getUpper() == 1) {
            if (_jmi.isOptional(attribute)) {
                writeComment(attribute);
                line("public " + objectType + " " + _jmi.accessor(attribute) + ";");
            }
            else if (_jmi.isSingle(attribute)) {
                if (_jmi.isDualType(attribute.getType())) {

                    writeComment(attribute);
                    line("public " + _jmi.scalarType((DataType) _jmi.dereference(attribute.getType())) + " " + _jmi.accessor(attribute) + ";");

                    writeComment(attribute);
                    line("public " + objectType + " " + _jmi.accessorObject(attribute) + ";");
                }
                else {
                    writeComment(attribute);
                    line("public " + objectType + " " + _jmi.accessor(attribute) + ";");
                }
            }
        }
    }


    public String methodJavaTypeValue(Classifier classifier) {
        // The first matching primitive kind wins; anything else returns null, so callers must
        // handle a missing unboxing call.
        if (_jmi.isFloat(classifier)) {
            return "floatValue()";
        }
        if (_jmi.isDouble(classifier)) {
            return "doubleValue()";
        }
        if (_jmi.isBoolean(classifier)) {
            return "booleanValue()";
        }
        if (_jmi.isInteger(classifier)) {
            return "intValue()";
        }
        if (_jmi.isLong(classifier)) {
            return "longValue()";
        }
        else {
            return null;
        }
    }

    protected static Namespace container(ModelElement cls) {
        return cls.getContainer();
    }

    /**
     * The container's container; for an inner data type this is the package that holds its class.
     */
    protected static Namespace outerOfContainer(ModelElement cls) {
        return container(cls).getContainer();
    }

    protected String expandedConvertObjectToExpression(final Classifier c, final String param) {
        // Dates are rebuilt from five generated parameters: a param of "v" gives
        // "getDateFromByte(v_0, v_1, v_2, v_3, v_4)". Other data types defer to
        // convertObjectToExpression, and non-data types throw.
        if (c instanceof DataType) {
            final Classifier struct = _jmi.dereference(c);
            if (_jmi.isDate(struct)) {
                return "getDateFromByte(" +
                       param + "_0, " +
                       param + "_1, " +
                       param + "_2, " +
                       param + "_3, " +
                       param + "_4)";
            }
            else {
                return this.convertObjectToExpression(struct, param);
            }
        }
        throw new RuntimeException("Unknown type: " + c);
    }


    protected String convertObjectToExpression(final Classifier c, final String param) {
        // Reference-like model types are simply cast, while primitive kinds are cast to their
        // wrapper and unboxed: Integer with param "o" gives "(((Integer)(o)).intValue())".
        // Remaining types fall back to a cast to the boxed type that _jmi reports, or throw when
        // there is none.
        if (c instanceof DataType) {
            final Classifier struct = _jmi.dereference(c);
            if (_jmi.isStruct(struct) ||
                _jmi.isEnum(struct) ||
                _jmi.isString(struct) ||
                _jmi.isDate(struct) ||
                _jmi.isSimpleDate(struct) ||
                _jmi.isRichText(struct) ||
                _jmi.isBigInteger(struct) ||
                _jmi.isBigDecimal(struct)
               ) {
                return "((" + _jmi.type(struct) + ")" + param + ")";
            }
            else if (_jmi.isInteger(struct)) {
                return "(((Integer)(" + param + ")).intValue())";
            }
            else if (_jmi.isLong(struct)) {
                return "(((Long)(" + param + ")).longValue())";
            }
            else if (_jmi.isFloat(struct)) {
                return "(((Float)(" + param + ")).floatValue())";
            }
            else if (_jmi.isDouble(struct)) {
                return "(((Double)(" + param + ")).doubleValue())";
            }
            else if (_jmi.isBoolean(struct)) {
                return "(((Boolean)(" + param + ")).booleanValue())";
            }
            else {
                final String boxedType = _jmi.boxedPrimitiveType(struct);
                if (boxedType != null) {
                    return "(" + boxedType + ")" + param;
                }
            }
            throw new RuntimeException("Unknown typecode: " + struct);
        }
        if (c instanceof MofClass) {
            return "((" + _jmi.type(c) + ")" + param + ")";
        }
        throw new RuntimeException("Unknown type: " + c);
    }

    protected String cast(final Classifier c, final String param) {
        // Casts to the dereferenced type without any unboxing, unlike convertObjectToExpression.
        if (c instanceof DataType) {
            final Classifier struct = _jmi.dereference(c);
            return "((" + _jmi.type(struct) + ")" + param + ")";
        }
        if (c instanceof MofClass) {
            return "((" + _jmi.type(c) + ")" + param + ")";
        }
        throw new RuntimeException("Unknown type: " + c);
    }

    protected String convertObjectToExpression(final Attribute a, final String name) {
        final Classifier c = a.getType();
        // Inner data types are cast to their inner type name; every other attribute type follows
        // the classifier rules.
        if (isInnerDataType(a)) {
            final String t = _jmi.typeInnerDataType((DataType) _jmi.dereference(c));
            return "(" + t + ")" + name;
        }
        return this.convertObjectToExpression(c, name);
    }

    protected String convertExpressionToObject(final Classifier c, final String paramName) {
        // The reverse of convertObjectToExpression: primitive kinds are boxed, so an int x gives
        // "new Integer(x)". Reference-like, boxed and class types pass through unchanged, and
        // anything else throws with the type's qualified name.
        if (c instanceof DataType) {

            final Classifier struct = _jmi.dereference(c);

            if (_jmi.isStruct(struct) ||
                _jmi.isEnum(struct) ||
                _jmi.isString(struct) ||
                _jmi.isDate(struct) ||
                _jmi.isSimpleDate(struct) ||
                _jmi.isRichText(struct) ||
                _jmi.isBigInteger(struct) ||
                _jmi.isBigDecimal(struct)
               ) {
                return paramName;
            }
            else if (_jmi.isInteger(struct)) {
                return "new Integer(" + paramName + ")";
            }
            else if (_jmi.isLong(struct)) {
                return "new Long(" + paramName + ")";
            }
            else if (_jmi.isFloat(struct)) {
                return "new Float(" + paramName + ")";
            }
            else if (_jmi.isDouble(struct)) {
                return "new Double(" + paramName + ")";
            }
            else if (_jmi.isBoolean(struct)) {
                return "new Boolean(" + paramName + ")";
            }
            else {
                final String boxedType = _jmi.boxedPrimitiveType(struct);
                if (boxedType != null) {
                    return paramName;
                }
            }
            throw new RuntimeException("Unknown typecode: " + _jmi.getQualifiedName(struct));
        }
        if (c instanceof MofClass) {
            return paramName;
        }
        throw new RuntimeException("Unknown type: " + c);
    }

    protected String castedType(final Classifier type, final String objectType) {
        // Class types resolve to their implementation type; every other type keeps the caller's
        // object type.
        if (type instanceof MofClass) {
            return _jmi.implType(type);
        }
        return objectType;
    }

    protected String castedType(final Attribute attr) {
        return this.castedType(attr.getType(), this.scalarOrDualType(attr));
    }

    protected String castedType(final AssociationEnd attr) {
        // For ends typed by a MofClass this yields the implementation type; any other type yields
        // the literal marker text, which then appears in the generated source.
        return this.castedType(attr.getType(), "<< ERROR (see GenMMInterfaceWriter.castedType) >>");
    }

    protected final String getName(ModelElement modelElement) {
        return getName(_jmi, modelElement);
    }

    protected final static String getName(JMIUtil jmi, ModelElement modelElement) {
        // The JMI substituteName tag, when present, overrides the model name everywhere getName is
        // used.
        final String substituteName = jmi.tagValue(modelElement, "javax.jmi.substituteName");
        if (substituteName != null) {
            return substituteName;
        }
        return modelElement.getName();
    }

    protected final void generateAddLinkSupport(Association assoc) {
        // Emits a local variable that looks up the association object by its interface class, then
        // an internalAddLink call on it. The generated method must declare an __arg variable.
        line("final " + RefAssociation.class.getName() + " " + vname(getName(assoc)) + " = ( " + RefAssociation.class.getName() + " ) repository.getMetaObject( " + _jmi.type(assoc) + ".class );");
        sline("((" + MDFAssociationImpl.class.getCanonicalName() + ")" + vname(getName(assoc)) + ")");
        println(".internalAddLink( this, __arg );");
    }

    protected final void generateRemoveLinkSupport(Association assoc) {
        // Same as generateAddLinkSupport but calls internalRemoveLink.
        line("final " + RefAssociation.class.getName() + " " + vname(getName(assoc)) + " = ( " + RefAssociation.class.getName() + " ) repository.getMetaObject( " + _jmi.type(assoc) + ".class );");
        sline("((" + MDFAssociationImpl.class.getCanonicalName() + ")" + vname(getName(assoc)) + ")");
        println(".internalRemoveLink( this, __arg );");
    }

    protected final List<StructureField> getFields( final StructureType struct )
    {
        // Keeps only the StructureField entries, in content order; other contents are skipped.
        final List<StructureField> fields = new ArrayList();
        for(Object element : struct.getContents()){
            if( element instanceof StructureField )
            {
                fields.add( (StructureField)element );
            }
        }
        return fields;
    }

    protected void generateModificationDocumentation(MofClass cls){
        // Covers the class and all its supertypes. Each attribute tagged for last-modification
        // auto value and not tagged internal gets a guarded call that pairs its name with the
        // first value of its tag; a tag with no values makes get(0) throw. The emitted order
        // follows HashSet iteration, not model order.
        HashSet<MofClass> records = new HashSet<MofClass>();
        GenMM.getAllSupertypes(cls, records);
        records.add(cls);
        for( final Iterator i = records.iterator(); i.hasNext(); ){
            MofClass mof = (MofClass)i.next();
            for(Object element : mof.getContents()){
                if( element instanceof Attribute && _generator.hasTag((ModelElement)element, MDFTag.AUTO_VALUE_LAST_MODIFICATION) && !_generator.hasTag((ModelElement)element, MDFTag.INTERNAL))
                {
                    String attrName = ((Attribute)element).getName();
                    String requiredAttrName = null;

                    for(Iterator j = ((ModelElement)element).getTag().iterator(); j.hasNext(); ){
                        Tag curTag = (Tag)j.next();
                        if(MDFTag.AUTO_VALUE_LAST_MODIFICATION.getTagName().equals(curTag.getTagId())){
                            requiredAttrName = (String)curTag.getValues().get(0);

                            sif("mdfNeedChangeDocumentation()");
                            line("mdfSetAutoValueLastModification(\"" + attrName + "\", \"" + requiredAttrName + "\");");
                            eif();
                        }
                    }
                }
            }
        }
    }


	/**
	 * Собирает множество всех типов зависимых от specifyingType
	 */
	protected Set<MofClass> getAllSubTypes(MofClass specifyingType, ITypesFilter filter)
	{
		// A breadth-first walk down from the direct subtypes. The starting type is always included
		// without consulting the filter. A rejected subtype is not expanded from that point, and
		// add returning false stops a type already seen from being expanded twice.
		Set<MofClass> subtypes = new HashSet<MofClass>();

		subtypes.add(specifyingType);
		LinkedList<MofClass> stack = new LinkedList<MofClass>();
		stack.addAll(specifyingType.getSubtypes());
		while (stack.size() > 0)
		{
			MofClass mc = stack.removeFirst();

			if (filter == null || filter.shouldAddType(mc))
			{
				if (subtypes.add(mc))
				{
					stack.addAll(mc.getSubtypes());
				}
			}
		}
		return subtypes;
	}

	/**
	 * Собирает множество всех супертипов specifyingType
	 */
	protected Set<MofClass> getAllSuperTypes(MofClass specifyingType, ITypesFilter filter)
	{
		// Mirrors getAllSubTypes but walks supertypes: the start is always kept, and filtered-out
		// types are neither added nor expanded.
		Set<MofClass> supertypes = new HashSet<MofClass>();

		supertypes.add(specifyingType);
		LinkedList<MofClass> stack = new LinkedList<MofClass>();
		stack.addAll(specifyingType.getSupertypes());
		while (stack.size() > 0)
		{
			MofClass mc = stack.removeFirst();

			if (filter == null || filter.shouldAddType(mc))
			{
				if (supertypes.add(mc))
				{
					stack.addAll(mc.getSupertypes());
				}
			}
		}
		return supertypes;
	}

	/**
	 * Callback that decides whether a visited type is added and its neighbours searched; passing
	 * null in place of a filter accepts every type.
	 */
	public static  interface ITypesFilter
	{

		public abstract boolean shouldAddType(MofClass mc);

	}


	protected int getAllBooleanAttributesCount(MofClass cls, final ScopeKind scopeType)
	{
	   // Counts attributes of the given scope that are boolean and not tagged internal, across the
	   // class and all its supertypes. The scope is compared by identity. The set counts each
	   // class once, so two such attributes in the class and one in a supertype give 3.
	   int callBooleansCount = 0;
	   HashSet<MofClass> allClasses = new HashSet<MofClass>();

	   GenMM.getAllSupertypes(cls, allClasses);
	   allClasses.add(cls);
	   for( final Iterator it = allClasses.iterator();  it.hasNext(); )
	   {
	       final MofClass mof = (MofClass)it.next();
	       final Collection contents = mof.getContents();
	       for(Object element : contents){
	           if( !(element instanceof Attribute))
	               continue;
	           if ((scopeType != ((Attribute)element).getScope()) || _generator.hasTag((ModelElement)element, MDFTag.INTERNAL) || !_jmi.isBoolean(((Attribute)element).getType()))
	        	   continue;

	           ++callBooleansCount;
	       }
	   }
	   return callBooleansCount;
	}


}
