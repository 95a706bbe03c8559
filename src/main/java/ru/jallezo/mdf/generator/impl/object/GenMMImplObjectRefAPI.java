/*
 * Emits the Java source of the reflective `refGetValue`, `refSetValue` and `refGetClass` methods
 * for the object implementation of one MOF class. `generate()` takes the same path whether or not
 * the class has supertypes, because `generateSubtypeMethods` just calls `rootAbstractMethods`. The
 * two value methods test the incoming feature against the qualified name of each attribute and
 * reference in the class's contents, in content order. A feature that matches none of them is
 * passed to the superclass implementation.
 */
package ru.jallezo.mdf.generator.impl.object;

import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;

public class GenMMImplObjectRefAPI
        extends GenMMImplObject {

    public GenMMImplObjectRefAPI(CommonState pState, MofClass pMofClass) {
        super(pState, pMofClass);
    }

    public void generate() {
        if (superTypes(thisCls).size() == 0) {
            rootAbstractMethods();
        } else {
            generateSubtypeMethods();
        }
    }

    private void rootAbstractMethods() {
        generateRefGetValue();
        generateRefSetValue();
        refFeaturedMethods(thisCls);
        generateHooks();
        generateRefGetClass();
    }

    private void generateHooks() {

        generateNoOp();

    }

    private void generateNoOp() {
    }

    /**
     * The emitted method looks up the metaobject by the generated "<Interface>Class" interface on
     * its first call and caches it in `_metaClass`, so later calls return the cached object
     * without a repository lookup.
     */
    private void generateRefGetClass() {
        line("public " + REF_CLASS + " refGetClass()");
        sblock();
        sif("_metaClass == null");
        line("_metaClass = (" + MDF_CLASS + ")repository.getMetaObject( " + _jmi.javaInterfacePackage(thisCls.getContainer()) + "." + _jmi.nameOfInterface(thisCls) + "Class.class );");
        eif();
        line("return _metaClass;");
        eblock();
    }

    /**
     * Writes one `else if` branch of `refSetValue`. A multi-valued reference is filled by passing
     * the collection from the referenced end's getter to `collectionSetting`. A single-valued
     * reference casts the value to the reference type and calls the end's setter.
     */
    private void emitReferenceSetter(Reference pReference) {
        pelseIf(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + _jmi.getQualifiedNameAsParamList(pReference) + " )");
        if (_jmi.isMultiple(pReference)) {
            line("collectionSetting(" + _jmi.getter(_jmi.genName(pReference.getReferencedEnd())) + ", (" + "java.util.Collection" + ")value);");
        } else {
            line(_jmi.setter(_jmi.genName(pReference.getReferencedEnd()), "(" + _jmi.type(pReference.getType()) + ") value") + ";");
        }
        eif();
        // The trailing "else " chains each branch to the next one, and after the last branch to
        // the braced block that calls `super`.
        sline("else ");
    }

    /**
     * Same shape as the reference branch, but a single value goes through `_jmi.mutator` rather
     * than a setter of an association end.
     */
    private void emitAttributeSetter(Attribute pAttr) {
        pelseIf(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + _jmi.getQualifiedNameAsParamList(pAttr) + " )");
        if (_jmi.isMultiple(pAttr)) {
            line("collectionSetting(" + _jmi.getter(_jmi.genName(pAttr)) + ", (" + "java.util.Collection" + ")value);");
        } else {
            line(_jmi.mutator(pAttr, "(" + _jmi.type(pAttr) + ") value") + ";");
        }
        eif();
        sline("else ");
    }

    private void generateRefSetValue() {
        line("public void refSetValue(" + REF_OBJECT + " feature, Object value)");
        sblock();
        sline();

        for (Object f : thisCls.getContents()) {
            // Attributes tagged `INTERNAL` get no setter branch, so setting them falls through to
            // `super.refSetValue`. References are not filtered by this tag.
            if (isInstanceLevelAttribute(f) && (!_generator.hasTag((ModelElement) f, MDFTag.INTERNAL))) {
                emitAttributeSetter((Attribute) f);
            } else if (f instanceof Reference) {
                emitReferenceSetter((Reference) f);
            }
        }
        // `println` finishes the pending "else " line, which makes the next block the final else
        // that delegates unmatched features. If no branch was emitted, the block is just a plain
        // nested block that always delegates.
        println();
        sblock();
        line("super.refSetValue( feature, value  );");
        eblock();
        eblock();
    }


    /**
     * Unlike the setter, each feature test here is a separate `if` that returns, so no else chain
     * is needed and unmatched features reach the final `super` call.
     */
    private void generateRefGetValue() {

        line("public Object refGetValue(" + REF_OBJECT + " feature)");
        sblock();

        for (Object element : thisCls.getContents()) {
            if (isInstanceLevelAttribute(element)) {
                Attribute attr = (Attribute) element;

                if (_generator.hasTag(attr, MDFTag.INTERNAL)) {
                    continue;
                }

                sif(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + _jmi.getQualifiedNameAsParamList(attr) + ")");
                // Dual-typed single attributes return the object form from `accessorObject`.
                // Dual-typed collections return the accessor unchanged. Every other attribute is
                // wrapped by `convertExpressionToObject`, so primitives come back as objects.
                if (_jmi.isDualType(attr.getType()) && (!_jmi.isCollection(attr))) {
                    line("return " + _jmi.accessorObject(attr) + ";");
                } else if (_jmi.isDualType(attr.getType()) && _jmi.isCollection(attr)) {
                    line("return " + _jmi.accessor(attr) + ";");
                } else {
                    line("return " + convertExpressionToObject(attr.getType(), _jmi.accessor(attr)) + ";");
                }

                eif();
            }
            if (element instanceof Reference) {
                Reference ref = (Reference) element;

                sif(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + _jmi.getQualifiedNameAsParamList(ref) + ")");
                line("return " + _jmi.accessor(ref) + ";");
                eif();
            }
        }
        line("return super.refGetValue(feature);");
        eblock();
    }

    private void generateSubtypeMethods() {
        rootAbstractMethods();
    }

}
