package ru.jallezo.mdf.generator.impl;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Generates the implementation source of MOF classes. Every call to line, sif/eif and
 * sblock/eblock appends generated Java, so the order of the calls here is the order of the
 * statements in the output.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

    protected MofClass thisCls;
    protected GenImplListSetAssociation genListSet = null;

    /**
     * Emits a case only for class-typed or set-valued attributes. Class types get the outermost
     * package check, and sets reject elements already in the list.
     */
    private void generateElementAddedObjectCase(Attribute attribute) {
        if (attribute.getType() instanceof MofClass || _jmi.isSet(attribute)) {
            line();
            _jmi.genName(attribute);
            line("case " + _jmi.genCollectionId(attribute) + ":");
            line("// GenMMImplObject.elementAddedCase (2)");
            if ((attribute.getType() instanceof MofClass)) {
                line("outermostPackageFromNewElement = ((" + MDFBaseObjectImpl.class.getCanonicalName() + ")newElement).mdfGetOutermostPackage();");
                line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
            }
            if (_jmi.isSet(attribute)) {
                sif("list.contains( newElement )");
                line("throw new javax.jmi.reflect.DuplicateException( newElement, this);");
                eif();
            }
            line("break;");
        }
    }

    /**
     * Emits the validation case run before an element enters the opposite end's collection. The
     * checks run in this order: upper bound, null, proxy exit, incoming list, outermost package,
     * duplicate, composite move, double ownership, type.
     */
    private void canBeElementAddedCase(AssociationEnd ae, AssociationEnd oae) {
        _jmi.implType(oae.getType());
        line();
        _jmi.genName(oae);
        line("case " + _jmi.genCollectionId(oae) + ":");
        upperBoundsControl(oae);
        nullPointerExceptionControl("newElement");
        // A proxy leaves before the package, duplicate, ownership and type checks, so none of
        // those ever apply to proxies.
        sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
        line("break;");
        eif();
        checkIncomingObjectList(ae, oae, true);
        if (!(oae.getType() instanceof DataType)) {
            line("outermostPackageFromNewElement = ((" + MDFBaseObjectImpl.class.getCanonicalName() + ")newElement).mdfGetOutermostPackage();");
            line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
        }
        sif("list.contains( newElement )");
        line("throw new javax.jmi.reflect.DuplicateException( newElement, this);");
        eif();

        // move from among compounds check
        if (upper(ae) == 1 && isComposite(ae) && !(oae.getType() instanceof DataType)) {
            final String immediateCompositeExpr = "((" + MDFObjectImpl.class.getCanonicalName() + ") newElement).mdfGetImmediateCompositeAttribute()";
            sif(immediateCompositeExpr + " != null && !\"" + getRefName(oae) + "\".equals( " + immediateCompositeExpr + " )");
            line("throw new javax.jmi.reflect.ClosureViolationException(newElement instanceof javax.jmi.reflect.RefObject ? (javax.jmi.reflect.RefObject) newElement : null, this,\"tried to move element from role \" + " + immediateCompositeExpr + " + \" to " + getRefName(oae) + "\"" + " );");
            eif();
        }

        // double ownership check
        if (isComposite(ae) && !(oae.getType() instanceof DataType)) {
            line("mdfCheckNotOwned( (" + MDFObjectImpl.class.getCanonicalName() + ") newElement );");
        }

        sif(" ! (newElement instanceof " + _jmi.type(oae.getType()) + ") ");
        line("throw new javax.jmi.reflect.TypeMismatchException( null, null, null );");
        eif(); // TypeMismatchException
        line("break;");
    }

    /**
     * Admits only root classes that have no containers. Every class passed in must have an entry
     * in the containers map, or size() throws NullPointerException.
     */
    class NoContainerTypesFilter implements ITypesFilter {

        @Override
        public boolean shouldAddType(MofClass mc) {
            Collection containers = (Collection) _generator.getRootClassesToContainers().get(mc);
            if (containers.size() > 0) {
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * Generates the checks whether the new object and the old object of a setter
     * may be changed.
     */
    protected void checkIncomingObjectSetter(AssociationEnd ae, AssociationEnd oae, String oldObject, boolean checkAllowed) {
        // typeof comes from ae's TYPE_OF tag. The tag printed into the checkout calls comes from
        // oae.
        boolean typeof = false;
        if (_jmi.isGenerateContainerSupport()) {
            typeof = _generator.hasTag(ae, MDFTag.TYPE_OF);
            // The composite side goes first in the generated call. If either end is composite, the
            // third argument is true.
            if (isComposite(ae)) {
                line("checkNearestCommonParentForCheckout(this,__arg,true," + _generator.hasTag(oae, MDFTag.TYPE_OF) + ");");
            } else if (isComposite(oae)) {
                line("checkNearestCommonParentForCheckout(__arg,this,true," + _generator.hasTag(oae, MDFTag.TYPE_OF) + ");");
            } else {
                line("checkNearestCommonParentForCheckout(this,__arg,false," + _generator.hasTag(oae, MDFTag.TYPE_OF) + ");");
            }
        }

        generateSpecialChecksForTaggedAssociations(ae, oae, checkAllowed);
        // a non-composite many-to-one end gets no modifiability checks
        if (!(_jmi.isMultiple(ae) && _jmi.isSingle(oae)) || isComposite(ae) || isComposite(oae)) {
            line("// check new object if modifiable");
            if (_jmi.isGenerateContainerSupport() && typeof) {
                // The new object must be checked out when reusable container support is active.
                sif("repository.hasReusableContainerSupport() && __arg != null && !((" + MDFObject.class.getCanonicalName() + ")__arg).mdfIsCheckedOut()");
                line("throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change.\", (" + MDFObject.class.getCanonicalName() + ")__arg);");
                eif();
            }
            // oae's type must be a MofClass here, otherwise this cast fails while generating.
            final String oaeType = _jmi.getFullQualifiedInterfaceName((MofClass) oae.getType());
            final String oaeConstName = oaeType + "." + NameUtil.getConstantName(_jmi.getName(ae));
            line("EnumSet<" + MDFAccessUtility.Lock.class.getCanonicalName() + "> locks = " + MDFAccessUtility.class.getCanonicalName() + ".detectAllNecessaryLocks(this, (" + MDF_OBJECT + ")newElement," + _jmi.getRelationInfoFullyQualified(ae, oae) + ");");
            sif("locks.contains(" + MDFAccessUtility.Lock.class.getCanonicalName() + ".TARGET) && !((" + MDF_OBJECT + ")__arg).refIsAllowedToChange(" + oaeConstName + ")");
            line("throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change.\", (" + MDFObject.class.getCanonicalName() + ") __arg);");
            eif();

            line("// check old object if modifiable");
            if (_jmi.isGenerateContainerSupport() && typeof) {
                line("" + MDFObjectImpl.class.getCanonicalName() + " objectToCheck = (" + MDFObjectImpl.class.getCanonicalName() + ")" + oldObject + ";");

                sif("objectToCheck != null && repository.hasReusableContainerSupport() && !objectToCheck.isScheduledForRemove() && !objectToCheck.mdfIsCheckedOut()");
                line("throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change.\", (" + MDFObject.class.getCanonicalName() + ")__arg);");
                eif();
            }
            // The old object is checked only when non-null. The two eif calls below close the
            // TARGET check and then this null check.
            sif(oldObject + "!= null");
            line("EnumSet<" + MDFAccessUtility.Lock.class.getCanonicalName() + "> locks = " + MDFAccessUtility.class.getCanonicalName() + ".detectAllNecessaryLocks(this, (" + MDF_OBJECT + ")" + oldObject + "," + _jmi.getRelationInfoFullyQualified(ae, oae) + ");");
            sif("locks.contains(" + MDFAccessUtility.Lock.class.getCanonicalName() + ".TARGET) && !((" + MDF_OBJECT + ")" + oldObject + ").refIsAllowedToChange(" + oaeConstName + ")");
            line("throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change.\", (" + MDFObject.class.getCanonicalName() + ") __arg);");
            eif();
            eif();
        }
    }

    /**
     * Emits elementAdded as one switch over collection ids. Any id not matched here falls through
     * to the superclass implementation.
     */
    private void generateElementAddedMethod() {
        line("public void elementAdded( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object newElement )");
        sblock();
        line("switch( collectionId )");
        sblock();

        // Maps each collection id to the first element that emitted a case for it. A second case
        // with the same label would not compile, so repeats only get a marker comment.
        Map oeidgen = new HashMap();

        for (Iterator ceit = notImpl().iterator(); ceit.hasNext(); ) {
            MofClass cls = (MofClass) ceit.next();

            Iterator conit = _jmi.elementsByType(cls).iterator();
            while (conit.hasNext()) {
                TypedElement me = (TypedElement) conit.next();

                if (me instanceof AssociationEnd) {
                    AssociationEnd ae = (AssociationEnd) me;
                    AssociationEnd oae = _jmi.oppositeEnd(ae);
                    Association association = (Association) ae.getContainer();
                    // Derived associations get no case and so reach the default branch.
                    if (association.isDerived()) {
                        continue;
                    }

                    // The id comes from the opposite end, because the collection that receives
                    // newElement belongs to that end.
                    String cid = _jmi.genCollectionId(oae);
                    if (isListSetAssociation(ae, oae)) {
                        if (oeidgen.get(cid) == null) {
                            oeidgen.put(cid, oae);
                            genListSet.elementAddedCase(ae, oae);
                        } else {
                            line("// ignore elementAddedCase20 for " + cid);
                        }
                        // List/set pairs are fully handled by genListSet and must not also get the
                        // generic case below.
                        continue;
                    }

                    if (_jmi.isMultiple(oae)) {

                        if (oeidgen.get(cid) == null) {
                            oeidgen.put(cid, oae);
                            elementAddedCase(ae, oae);
                        } else {
                            line("// ignore elementAddedCase21 for " + cid);
                        }
                    }
                }
            }

            // thisCls is walked again for every class in notImpl(). The oeidgen check is what
            // keeps those repeats from producing duplicate attribute cases.
            Iterator conit2 = thisCls.getContents().iterator();
            while (conit2.hasNext()) {
                Object e = conit2.next();

                if (e instanceof Attribute) {
                    Attribute attribute = (Attribute) e;
                    if (_jmi.isMultiple(attribute)) {

                        String cid = _jmi.genCollectionId(attribute);
                        if (oeidgen.get(cid) == null) {
                            oeidgen.put(cid, attribute);
                            generateElementAddedAttributeCase(attribute);
                        } else {
                            line("// ignore elementAddedCase22 for " + cid);
                        }
                    }
                }
            }

        }

        // Ids that none of the generated cases match are passed unchanged to the superclass.
        line("default: super.elementAdded( list, collectionId, position, newElement );");
        eblock();
        eblock();
    }

    /**
     * Generates the elementAdded case for the opposite end of a non-list end.
     */
    private void elementAddedCase(AssociationEnd ae, AssociationEnd oae) {
        if (_jmi.isList(ae)) {
            return;
        }

        _jmi.genName(oae);
        line("case " + _jmi.genCollectionId(oae) + " : ");
        sblock();

        // Proxy elements leave the case before any back-reference, undo, sync, log or event step.
        sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
        line("break;");
        eif();

        String ref = getRefName(oae);
        String endName = _jmi.genName(ae);
        String implType = _jmi.implType(oae.getType());

        line("// GenMMImplObject.elementAddedCase (1)");
        // Primitive and enumeration values cannot hold a reference back to this object, so no
        // back-reference is generated for them.
        if (oae.getType() instanceof PrimitiveType) {
            line("// ignore ref if end is a primitive: " + oae.getType().getName());
        } else if (oae.getType() instanceof EnumerationType) {
            line("// ignore ref if end is a enum: " + oae.getType().getName());
        } else {
            genRefThis(endName, "((" + implType + ")newElement)", isComposite(ae), ref);
        }
        // The set branch records adds without a position. The list branch passes position to undo,
        // sync, change log and event.
        if (_jmi.isSet(oae)) {
            sif("needUndo()");
            line("logItemAdd((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(oae)) + ",_addMethod, _removeMethod, newElement);");
            eif();

            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
                line("syncRelationAdd(this, \"" + getRefName(ae) + "\", \"" + ref + "\", (" + MDFObject.class.getCanonicalName() + ") newElement);");
                eif();

                // The new element's MDF container is updated first. Only after that is its
                // remembered last parent removed.
                if (isComposite(ae)) {
                    // MDF container support
                    line("((" + implType + ")newElement).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(ae)) + "(this, ((" + MDFObject.class.getCanonicalName() + ") newElement).mdfGetMDFContainer());");
                    generateRemoveRememberedLastParent("(" + implType + ")newElement");
                }
            }

            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationAdd(this, \"" + getRefName(ae) + "\", \"" + ref + "\", (" + MDFObject.class.getCanonicalName() + ") newElement);");
            eif();

            generateModificationDocumentation(thisCls);
            sif(" needEvent() ");
            line("fireItemAdd(\"" + ref + "\", newElement);");
            eif();

        } else if (_jmi.isList(oae)) {
            sif("needUndo()");
            line("logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(oae)) + ",_addAtMethod, _removeAtMethod, (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
            eif();

            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
                line("syncRelationInsertAt(this, \"" + getRefName(ae) + "\", \"" + ref + "\", (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
                eif();
                if (isComposite(ae)) {
                    // MDF container support
                    line("((" + implType + ")newElement).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(ae)) + "(this, ((" + MDFObject.class.getCanonicalName() + ") newElement).mdfGetMDFContainer());");
                    generateRemoveRememberedLastParent("(" + implType + ")newElement");
                }
            }

            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(ae) + "\", \"" + ref + "\", (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
            eif();

            generateModificationDocumentation(thisCls);
            sif(" needEvent() ");
            line("fireItemAddAt(\"" + ref + "\", newElement, position);");
            eif();

            boolean endTO = _generator.hasTag(ae, MDFTag.TYPE_OF);
            boolean oaeTO = _generator.hasTag(oae, MDFTag.TYPE_OF);
            // Only the list branch updates scope flags. Arguments go in this order: oae composite,
            // ae composite, oae TYPE_OF, ae TYPE_OF.
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(oae) + "," + isComposite(ae) + "," + oaeTO + "," + endTO + ");");
        }

        genStructuredSyncCheckRegistration(ae, oae, "newElement");

        eblock();

        line("break;");
    }

    /**
     * Requires ae to be single and not a list while oae is a list. Otherwise assertGen fails while
     * generating.
     */
    private void generateElementSetAtCase(AssociationEnd ae, AssociationEnd oae) {
        assertGen("associaton end may not be a list: '" + ae.getName() + "' - other end: '" + oae.getName() + "'", !_jmi.isList(ae));
        assertGen("associaton end should be a list: '" + oae.getName() + "' - other end: '" + ae.getName() + "'", _jmi.isList(oae));

        _jmi.genName(oae);
        line("case " + _jmi.genCollectionId(oae) + ": ");
        sblock();

        String endName = _jmi.genName(ae);
        String implType = _jmi.implType(oae.getType());
        // The added element is referenced before the removed one is unreferenced. DataType ends
        // get neither step.
        if (!(oae.getType() instanceof DataType)) {
            genRefThis(endName, "((" + implType + ")added)", isComposite(ae), getRefName(oae));
            genUnrefThis(endName, "((" + implType + ")removed)", isComposite(ae), getRefName(oae));
        } else {
            line("// is primitive: no generation of ref and unref ");
        }

        sif("needUndo()");
        line("logItemSetAt((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(oae)) + ",_setAtMethod, removed, added, position);");
        eif();

        if (_jmi.isGenerateContainerSupport()) {
            // The sync guard receives both the removed and the added element.
            sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added) ");
            line("syncRelationSetAt(this, \"" + getRefName(ae) + "\", \"" + getRefName(oae) + "\", (" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added, position);");
            eif();
        }

        sif("mdfNeedChangeLog()");
        line("mdfChangeLogRelationSetAt(this, \"" + getRefName(ae) + "\", \"" + getRefName(oae) + "\", (" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added, position);");
        eif();

        generateModificationDocumentation(thisCls);
        sif(" needEvent() ");
        line("fireItemSetAt(\"" + getRefName(oae) + "\", removed, added, position);");
        eif();

        eblock();
        line("break;");
    }

    /**
     * Generates the elementAdded case for a multi-valued attribute.
     */
    private void generateElementAddedAttributeCase(Attribute attribute) {
        _jmi.genName(attribute);
        line("case " + _jmi.genCollectionId(attribute) + " : ");
        sblock();
        line("// GenMMImplObject.elementAddedCase (3)");
        if (_jmi.isSet(attribute)) {
            sif("needUndo()");
            line("logItemAdd(_addMethod, _removeMethod, newElement);");
            eif();
            // The kind is emitted as its enum class's canonical name plus the constant name, for
            // example Kind.VALUE becomes "pkg.Kind.VALUE".
            Enum attributeKind = getAttributeKind(attribute);
            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync() ");
                line("syncAttributeAdd(this, \"" + getName(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", newElement);");
                eif();
            }
            // The change log key comes from name(attribute), while sync and events use
            // getName(attribute).
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogAttributeAdd(this, \"" + name(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", newElement);");
            eif();
            generateModificationDocumentation(thisCls);
            sif(" needEvent() ");
            line("fireItemAdd(\"" + getName(attribute) + "\", newElement);");
            eif();
        } else if (_jmi.isList(attribute)) {
            sif("needUndo()");
            line("logItemAddAt(_addAtMethod, _removeAtMethod, newElement, position);");
            eif();
            Enum attributeKind = getAttributeKind(attribute);
            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync() ");
                line("syncAttributeInsertAt(this, \"" + getName(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", newElement, position);");
                eif();
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogAttributeInsertAt(this, \"" + name(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", newElement, position);");
            eif();
            generateModificationDocumentation(thisCls);
            sif(" needEvent() ");
            line("fireItemAddAt(\"" + getName(attribute) + "\", newElement, position);");
            eif();
        }
        eblock();
        line("break;");
    }

    /**
     * Generates the elementSetAt case for a list attribute.
     */
    private void generateElementSetAtAttributeCase(Attribute attribute) {
        assertGen(_jmi.isList(attribute));
        _jmi.genName(attribute);
        line("case " + _jmi.genCollectionId(attribute) + ": ");
        sblock();
        sif("needUndo()");
        line("logItemSetAt(_setAtMethod, removed, added, position);");
        eif();
        Enum attributeKind = getAttributeKind(attribute);
        if (_jmi.isGenerateContainerSupport()) {
            sif(" needContainerSync() ");
            line("syncAttributeSetAt(this, \"" + getName(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", removed, added, position);");
            eif();
        }
        sif("mdfNeedChangeLog()");
        line("mdfChangeLogAttributeSetAt(this, \"" + name(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", removed, added, position);");
        eif();
        generateModificationDocumentation(thisCls);
        sif("needEvent()");
        line("fireItemSetAt(\"" + getName(attribute) + "\", removed, added, position);");
        eif();
        eblock();
        line("break;");
    }

}
