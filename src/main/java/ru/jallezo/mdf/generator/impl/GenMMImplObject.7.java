package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.Pair;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;

public class GenMMImplObject extends GenMMInterfaceWriter {
    protected MofClass thisCls;
    protected GenImplListSetAssociation genListSet = null;

    /**
     * Accepts only classes that are not root classes of any container.
     */
    class NoContainerTypesFilter implements GenMMInterfaceWriter.ITypesFilter {
        @Override
        public boolean shouldAddType(MofClass mc) {
            // Expects every class to have an entry in the root-class map. Accepts mc only when
            // that entry is empty.
            return ((Collection) _generator.getRootClassesToContainers().get(mc)).size() <= 0;
        }
    }

    /**
     * Emits the generated elementRemoved(...) method as one switch over collectionId. Each
     * collection id may label only one case, because a duplicate case label would not compile in
     * the generated class. Later ends or attributes that map to an already emitted id get only an
     * "ignore" comment. Unknown ids fall through to super.elementRemoved.
     */
    private void generateElementRemovedSwitch() {
        line("public void elementRemoved( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object removedObject )");
        sblock();
        line("switch( collectionId )");
        sblock();
        Map handledCollectionIds = new HashMap();
        for (MofClass mc : notImpl()) {
            Iterator elements = _jmi.elementsByType(mc).iterator();
            while (elements.hasNext()) {
                TypedElement elem = (TypedElement) elements.next();
                if (elem instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) elem;
                    AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
                    // Removals from derived associations produce no case.
                    if (!((Association) end.getContainer()).isDerived()) {
                        String collectionId = _jmi.genCollectionId(oppositeEnd);
                        // List/set associations are checked first and delegated to genListSet,
                        // before the plain multi-valued test.
                        if (isListSetAssociation(end, oppositeEnd)) {
                            if (handledCollectionIds.get(collectionId) == null) {
                                handledCollectionIds.put(collectionId, oppositeEnd);
                                genListSet.elementRemovedCase(end, oppositeEnd);
                            } else {
                                line("// ignore elementRemovedCase10 for " + collectionId);
                            }
                        } else if (_jmi.isMultiple(oppositeEnd)) {
                            if (handledCollectionIds.get(collectionId) == null) {
                                handledCollectionIds.put(collectionId, oppositeEnd);
                                elementRemovedCase(end, oppositeEnd);
                            } else {
                                line("// ignore elementRemovedCase11 for " + collectionId);
                            }
                        }
                    }
                }
            }
            // This runs once per class from notImpl(), but always over thisCls's own contents. On
            // later passes the attribute ids are already in handledCollectionIds, so they yield
            // only the ignore comment.
            Iterator iter = thisCls.getContents().iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof Attribute) {
                    if (_jmi.isMultiple((Attribute) obj)) {
                        String collectionId = _jmi.genCollectionId(obj);
                        if (handledCollectionIds.get(collectionId) == null) {
                            handledCollectionIds.put(collectionId, obj);
                            elementRemovedCaseForAttribute((Attribute) obj);
                        } else {
                            line("// ignore elementRemovedCase12 for " + collectionId);
                        }
                    }
                }
            }
        }
        line("default: super.elementRemoved( list, collectionId, position, removedObject );");
        eblock();
        eblock();
    }

    /**
     * Emits a case only for unordered ends. For an ordered end nothing is written, not even a case
     * label or break. All bookkeeping is skipped when removedObject is a proxy.
     */
    private void elementRemovedCase(AssociationEnd end, AssociationEnd oppositeEnd) {
        if (!isOrdered(end)) {
            String opposite_get_name = _jmi.genName(oppositeEnd);
            String opposite_id = _jmi.genCollectionId(oppositeEnd);
            line("case " + opposite_id + " : ");
            sblock();
            String oppositeName = getRefName(oppositeEnd);
            String me_get_name = _jmi.genName(end);

            String changedTypeName = _jmi.implType(oppositeEnd.getType());
            line("// GenMMImplObject.elementRemovedCase (1)");
            sif("!(removedObject instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY + ")");
            // Primitive and enumeration values hold no back reference, so there is nothing to
            // unref.
            if (oppositeEnd.getType() instanceof PrimitiveType) {
                line("// ignore unref if end is a primitive: " + oppositeEnd.getType().getName());
            } else if (oppositeEnd.getType() instanceof EnumerationType) {
                line("// ignore unref if end is a enum: " + oppositeEnd.getType().getName());
            } else {
                genUnrefThis(me_get_name,
                        "((" + changedTypeName + ")removedObject)", isComposite(end), oppositeName);
            }
            // Set ends log, sync and fire without a position. List ends pass position through. An
            // end that is neither gets only the unref and the scope flag update.
            if (_jmi.isSet(oppositeEnd)) {
                sif(" needUndo() ");
                line(new StringBuilder("logItemRemove((")
                        .append(MDFListImpl.class.getCanonicalName()).append(")")
                        .append(_jmi.getter(opposite_get_name)).append(",")
                        .append("_removeMethod, _addMethod, removedObject);").toString());
                eif();

                if (_jmi.isGenerateContainerSupport()) {
                    sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) ");
                    line("syncRelationRemove(this, \"" + getRefName(end) + "\", \"" + oppositeName + "\", (" + MDFObject.class.getCanonicalName() + ") removedObject);");
                    eif();

                    // A composite end means the removed object leaves this object's container, so
                    // its own container pointer is cleared.
                    if (isComposite(end)) {
                        line("((" + changedTypeName + ")removedObject).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(null, mdfGetMDFContainer());");
                    }
                }

                sif("mdfNeedChangeLog()");
                line("mdfChangeLogRelationRemove(this, \"" + getRefName(end) + "\", \"" + oppositeName + "\", (" + MDFObject.class.getCanonicalName() + ") removedObject);");
                eif();

                generateModificationDocumentation(thisCls);
                sif(" needEvent() ");
                line(new StringBuilder("fireItemRemove(\"").append(oppositeName).append("\", removedObject);").toString());
                eif();
            } else if (_jmi.isList(oppositeEnd)) {
                sif(" needUndo() ");
                line(new StringBuilder("logItemRemoveAt((")
                        .append(MDFListImpl.class.getCanonicalName()).append(")").
                        append(_jmi.getter(opposite_get_name)).append(",")
                        .append("_removeAtMethod, _addAtMethod, removedObject, position);")
                        .toString());
                eif();

                if (_jmi.isGenerateContainerSupport()) {
                    sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) ");
                    line("syncRelationRemoveAt(this, \"" + getRefName(end) + "\", \"" + oppositeName + "\", (" + MDFObject.class.getCanonicalName() + ") removedObject, position);");
                    eif();

                    if (isComposite(end)) {
                        line("((" + changedTypeName + ")removedObject).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(null, mdfGetMDFContainer());");
                    }
                }

                sif("mdfNeedChangeLog()");
                line("mdfChangeLogRelationRemoveAt(this, \"" + getRefName(end) + "\", \"" + oppositeName + "\", (" + MDFObject.class.getCanonicalName() + ") removedObject, position);");
                eif();

                generateModificationDocumentation(thisCls);
                sif(" needEvent() ");
                line(new StringBuilder("fireItemRemoveAt(\"").append(oppositeName).append("\", removedObject, position);").toString());
                eif();
            }

            boolean endIsLink = _generator.hasTag(end, MDFTag.TYPE_OF);
            boolean oppositeEndIsLink = _generator.hasTag(oppositeEnd, MDFTag.TYPE_OF);
            // Argument order is: opposite end composite, this end composite, opposite end
            // TYPE_OF-tagged, this end TYPE_OF-tagged.
            line("mdfInternalUpdateScopeFlagRemovedCase(removedObject," + isComposite(oppositeEnd) + "," + isComposite(end) + "," + oppositeEndIsLink + "," + endIsLink + ");");

            eif();
            eblock();
            // Emitted after the proxy guard and the case block are closed, so it runs even for
            // proxies, just before break.
            genStructuredSyncCheckRegistration(end, oppositeEnd, "removedObject");
            line("break;");

        }
    }

    /**
     * Attribute removal cases have no proxy guard and no unref step. Only set and list attributes
     * get a body. Any other kind produces a case that only breaks.
     */
    private void elementRemovedCaseForAttribute(Attribute attr) {
        String attrName = _jmi.genName(attr);
        String id = _jmi.genCollectionId(attr);
        line("case " + id + " : ");
        sblock();
        line("// GenMMImplObject.elementRemovedCase (2)");
        if (_jmi.isSet(attr)) {
            sif("needUndo()");
            line("logItemRemove(_removeMethod, _addMethod, removedObject);");
            eif();
            Enum attrKindEnum = getAttributeKind(attr);
            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync() ");
                line("syncAttributeRemove(this, \"" + getName(attr) + "\", " + attrKindEnum.getClass().getCanonicalName() + "." + attrKindEnum.name() + ", removedObject);");
                eif();
            }

            sif("mdfNeedChangeLog()");
            line("mdfChangeLogAttributeRemove(this, \"" + name(attr) + "\", " + attrKindEnum.getClass().getCanonicalName() + "." + attrKindEnum.name() + ", removedObject);");
            eif();
            generateModificationDocumentation(thisCls);
            sif(" needEvent() ");
            line("fireItemRemove(\"" + getName(attr) + "\", removedObject);");
            eif();

        } else if (_jmi.isList(attr)) {
            sif("needUndo()");
            line("logItemRemoveAt(_removeAtMethod, _addAtMethod, removedObject, position);");
            eif();
            Enum attrKindEnum = getAttributeKind(attr);
            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync() ");
                line("syncAttributeRemoveAt(this, \"" + getName(attr) + "\", " + attrKindEnum.getClass().getCanonicalName() + "." + attrKindEnum.name() + ", removedObject, position);");
                eif();
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogAttributeRemoveAt(this, \"" + name(attr) + "\", " + attrKindEnum.getClass().getCanonicalName() + "." + attrKindEnum.name() + ", removedObject, position);");
            eif();
            generateModificationDocumentation(thisCls);
            sif(" needEvent() ");
            line("fireItemRemoveAt(\"" + getName(attr) + "\", removedObject, position);");
            eif();
        }
        eblock();
        line("break;");
    }

    /**
     * Emits container bookkeeping only when container support is generated and the opposite end is
     * COMPOSITE. The emitted code is an outer if: when __arg is null or has no container, and this
     * object still sits in containerToBeReplaced, it detaches from that container. The else
     * branch, closed by the final eif(), moves it into __arg's container.
     */
    protected void genUpdateMDFContainerNonRoot(AssociationEnd me, AssociationEnd oppositeEnd) {
        boolean meIsComposite = AggregationKindEnum.COMPOSITE == oppositeEnd.getAggregation();
        if (!_jmi.isGenerateContainerSupport()) {
            return;
        }
        if (!meIsComposite) {
            return;
        }
        if (meIsComposite) {
            line("// opposite end is composite");
            // Opened here and turned into the else branch by pelse() below, so this if must stay
            // balanced with the eif() at the end of the method.
            sif("(__arg == null || __arg.mdfGetMDFContainer() == null) && _mdfContainer == containerToBeReplaced");

            sif("_mdfContainer != null && _mdfContainer.mdfGetRoot() != this");

            // The old container is saved before _mdfContainer is nulled, so related objects can
            // still be updated relative to it.
            line(MContainer.class.getCanonicalName() + "<?> currentContainer = _mdfContainer;");
            line("_mdfContainer.mdfRemoveContainedElement(this);");
            line("_mdfContainer = null;");
            line("updateMDFContainerOfRelatedObjects(currentContainer);");
            eif();
            pelse();
        } else {
            sblock();
        }
        if (thisCls.isAttribute()) {
            line("// mof-class is marked as -isAttribute-");
            if (meIsComposite) {
                generateSwitchToContainer();
            }
        } else {
            // Expects an entry for thisCls in the possible-containers map.
            Collection containers = (Collection) _generator.getClassToPossibleContainers().get(thisCls);

            if (containers.size() != 0) {
                Collection rootContainers = (Collection) _generator.getRootClassesToContainers().get(thisCls);
                line("// mof-class may contain in multiple containers");
                boolean containerCaseIf = true;
                for (Iterator itcs = containers.iterator(); itcs.hasNext();) {
                    MofContainer container = (MofContainer) itcs.next();
                    // Root containers are not matched by name. They are handled by the
                    // mdfIsPossibleMDFContainerRoot() fallback below.
                    if (rootContainers.contains(container))
                        continue;
                    for (Iterator itels = container.getMofContainedElement().iterator(); itels.hasNext();) {
                        MofContainerElement el = (MofContainerElement) itels.next();
                        if (el instanceof MofClass) {
                            MofClass clsel = (MofClass) el;

                            // Only considers contained classes that equal the opposite end's type
                            // or are subtypes of it.
                            if (isSubtypeOf(clsel, (MofClass) oppositeEnd.getType())) {
                                Set subclasses = getAllSubTypes(clsel, new NoContainerTypesFilter());

                                String elementJavaClass = _jmi.getPackagePath(clsel.getContainer()) + "." + _jmi.getInterfacesPrefix() + clsel.getName() + _jmi.getInterfacesSuffix();

                                // Emits a case only when thisCls is a subtype of that element
                                // (excluding container root classes) or when the container forces
                                // non-version objects.
                                if (subclasses.contains(thisCls) || isContainerForcingNonVersionObjects(container)) {

                                    // The first matching container emits the shared guard, reads
                                    // mofContainerName and opens an if chain. Each later match
                                    // adds an else-if to that chain. The two blocks left open here
                                    // are closed by the pair of eif() calls after the loop.
                                    if (containerCaseIf) {
                                        generateNullContainerGuard();
                                        // mofContainerName stays null when __arg has no container
                                        // or no container knowledge. No equals() test then matches
                                        // and control reaches the fallback branch.
                                        line("String mofContainerName = null;");
                                        sif("__arg.mdfGetMDFContainer() != null && __arg.mdfGetMDFContainer().mdfGetContainerKnowledge() != null");
                                        line("mofContainerName = __arg.mdfGetMDFContainer().mdfGetContainerKnowledge().mdfGetMofName();");
                                        eif();
                                        containerCaseIf = false;
                                        sif("\"" + container.getName() + "\".equals(mofContainerName) && __arg instanceof " + elementJavaClass);
                                        generateSwitchToContainer();
                                        // Return right after switching, so the generic fallback
                                        // below does not switch a second time.
                                        line("return;");
                                    } else {
                                        selseIf("\"" + container.getName() + "\".equals(mofContainerName) && __arg instanceof " + elementJavaClass);
                                        generateSwitchToContainer();
                                        line("return;");
                                    }
                                }
                            }
                        }
                    }
                }
                if (!containerCaseIf && meIsComposite) {
                    pelse();
                }

                // Fallback when no container name matched. A class that may be a container root
                // morphs instead of switching containers.
                if (meIsComposite) {
                    if (rootContainers.size() > 0) {
                        sif("mdfIsPossibleMDFContainerRoot()");
                        line("morphToInstanceIfNecessary(__arg);");
                        line("return;");
                        eif();
                    }
                    generateSwitchToContainer();

                    line("return;");
                }

                if (!containerCaseIf) {
                    eif();
                    eif();
                }
            } else if (meIsComposite)

            {
                generateArgNullReturn();
                generateContainerSwitchGuard();
            }
        }
        eif();

    }

    private void generateNullContainerGuard() {
        generateArgNullReturn();
        sif("_mdfContainer == null || _mdfContainer == containerToBeReplaced");
    }

    private void generateArgNullReturn() {
        // In the generated condition && binds tighter than ||. It returns when __arg is null, or
        // when this object already shares __arg's container and cannot be a container root.
        sif("__arg == null || _mdfContainer == __arg.mdfGetMDFContainer() && !mdfIsPossibleMDFContainerRoot()");
        line("return;");
        eif();
    }

    /**
     * Breadth-first walk down getSubtypes() from clswhat. Returns true when clsel is clswhat
     * itself or one of its transitive subtypes. The checked set stops classes reached twice
     * through multiple inheritance from being expanded again.
     */
    private boolean isSubtypeOf(MofClass clsel, MofClass clswhat) {
        if (clswhat == clsel) return true;
        HashSet<MofClass> checked = new HashSet<MofClass>();
        LinkedList<MofClass> unchecked = new LinkedList<MofClass>();
        checked.add(clswhat);
        unchecked.addAll(clswhat.getSubtypes());


        while (unchecked.size() > 0) {
            MofClass j = unchecked.removeFirst();
            if (checked.add(j)) {
                if (j == clsel) return true;
                unchecked.addAll(j.getSubtypes());
            }
        }
        return false;
    }

    private void generateContainerSwitchGuard() {
        sif("_mdfContainer == null || (_mdfContainer == containerToBeReplaced && (!this.mdfIsMDFContainerRoot() || _mdfContainer instanceof " + MContainerType.class.getCanonicalName() + "<?>))");
        generateSwitchToContainer();
        line("return;");
        eif();
    }

    private void generateSwitchToContainer() {
        // Switches only when __arg actually has a container. Related objects are then updated from
        // containerToBeReplaced.
        sif("__arg != null && __arg.mdfGetMDFContainer() != null");
        line("mdfSwitchToMDFContainer(__arg.mdfGetMDFContainer());");
        line("updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
        eif();
    }

    /**
     * Returns true when thisCls is contained in a non-root container of any subtype of tmtype's
     * type. The set skips containers shared by several subtypes, so each is examined once. Each
     * hit also emits an explanatory comment line.
     */
    protected boolean isLegalNonRootRelation(AssociationEnd clasend, AssociationEnd tmtype) {
        Set tmsubs = getAllSubTypes((MofClass) tmtype.getType(), null);
        Collection rootContainers = (Collection) _generator.getRootClassesToContainers().get(thisCls);
        boolean clsOnroot = false;
        Set containers = new vellavex.utilities.collections.HashSet();
        for (Iterator tmit = tmsubs.iterator(); tmit.hasNext();) {
            MofClass submt = (MofClass) tmit.next();
            for (Iterator itc = submt.getMofContainer().iterator(); itc.hasNext();) {
                MofContainer container = (MofContainer) itc.next();
                if (!containers.add(container)) {
                    continue;
                }
                if (container.getMofContainedElement().contains(thisCls)) {
                    if (rootContainers != null && rootContainers.contains(container))
                        continue;
                    clsOnroot = true;
                    line("// association {" + submt.getName() + "} " + tmtype.getType().getName() + " (" + tmtype.getName() + ") -> (" + clasend.getName() + ") " + clasend.getType().getName() + " in version-object " + container.getName() + " is allowed to overwrite mdf-container-type.");
                }
            }
        }
        return clsOnroot;
    }

    /**
     * Needs at least one container, since get(0) throws on an empty list. For the containers A and
     * B it returns ("A" == thisContainerName || "B" == thisContainerName).
     */
    private final String buildContainerNameCondition(List<MofContainer> cnames) {
        String res = "(\"" + cnames.get(0).getName() + "\" == thisContainerName";
        for (MofContainer element : cnames.subList(1, cnames.size())) {
            res += " || \"" + element.getName() + "\" == thisContainerName";
        }
        res += ")";
        return res;
    }

    /**
     * Writes nothing unless container support is generated and me is COMPOSITE.
     */
    protected void generateRefUpdateMDFContainerOfRelatedObjects(AssociationEnd me, AssociationEnd oppositeEnd, String varName, Pair<List<MofContainer>, MofClass> containerNames) {
        if (!_jmi.isGenerateContainerSupport()) {
            return;
        }
        if (me.getAggregation() != AggregationKindEnum.COMPOSITE) {
            return;
        }
        if (oppositeEnd.getType() != containerNames.getValue2() && me.getAggregation() != AggregationKindEnum.COMPOSITE) {
            sif(varName + " instanceof " + _jmi.getFullQualifiedInterfaceName(containerNames.getValue2()));
        } else {
            sif(varName + " instanceof " + MDFObject.class.getCanonicalName());
        }

        String oppositeType = _jmi.javaClassPackage(oppositeEnd.getType().getContainer()) + "." + _jmi.nameOfClass(name(oppositeEnd.getType()));

        // Classes that need a generated helper are cast to the helper class instead.
        if (_generator.needGenerateHelper((MofClass) oppositeEnd.getType())) {
            oppositeType = oppositeType + "Helper";
        }

        if (me.getAggregation() == AggregationKindEnum.COMPOSITE) {
            // Takes the related object's container only when no container to replace is already
            // known.
            sif("containerToBeReplaced == null && ((" + MDFObject.class.getCanonicalName() + ") " + varName + ").mdfGetMDFContainer() != null");
            line("containerToBeReplaced = ((" + MDFObject.class.getCanonicalName() + ") " + varName + ").mdfGetMDFContainer();");
            eif();
        }
        line("((" + oppositeType + ")" + varName + ").updateMDFContainerFor" + NameUtil.uname(_jmi.genName(me)) + "(this, containerToBeReplaced);");
        generateRemoveRememberedLastParent("(" + oppositeType + ")" + varName);

        eif();

    }

    protected void generateListUpdateMDFContainerOfRelatedObjects(AssociationEnd me, AssociationEnd oppositeEnd, Pair<List<MofContainer>, MofClass> containerNames) {
        if (!_jmi.isGenerateContainerSupport()) {
            return;
        }
        sif(vname(oppositeEnd) + " != null");
        String oppositeType = _jmi.javaClassPackage(oppositeEnd.getType().getContainer()) + "." + _jmi.nameOfClass(name(oppositeEnd.getType()));
        if (_generator.needGenerateHelper((MofClass) oppositeEnd.getType())) {
            oppositeType = oppositeType + "Helper";
        }
        sforeach(vname(oppositeEnd) + ".toArray()", oppositeType, "element");
        // These two conditional ifs are closed by the eif() calls near the end of the loop. Those
        // eif() calls use the same conditions in reverse order, so the conditions must change
        // together.
        if (oppositeEnd.getType() != containerNames.getValue2() && me.getAggregation() != AggregationKindEnum.COMPOSITE) {
            sif("element instanceof " + _jmi.getFullQualifiedInterfaceName(containerNames.getValue2()));
        }
        // Calls buildContainerNameCondition without a size check, so this path relies on a
        // non-empty container list.
        if (!containerNames.getValue2().isAttribute() && me.getAggregation() != AggregationKindEnum.COMPOSITE) {
            sif("this._mdfContainer != null && " + buildContainerNameCondition(containerNames.getValue1()));
        }
        // containerToBeReplaced is saved before each element and restored after it. This keeps a
        // container picked up from one element from carrying over to the next element in the loop.
        // The size check also keeps buildContainerNameCondition off an empty list.
        if (me.getAggregation() == AggregationKindEnum.COMPOSITE && containerNames.getValue1().size() > 0) {
            line(MContainer.class.getCanonicalName() + "<?> savedContainerToBeReplaced = containerToBeReplaced;");
            sif("containerToBeReplaced == null && (("+ MDFObject.class.getCanonicalName() + ") element).mdfGetMDFContainer() != null && !(("+ MDFObject.class.getCanonicalName() + ") element).mdfIsMDFContainerRoot()");
            sif("this._mdfContainer != null && element instanceof " + _jmi.getFullQualifiedInterfaceName(containerNames.getValue2()) + " && " + buildContainerNameCondition(containerNames.getValue1()));
            line("containerToBeReplaced = (("+ MDFObject.class.getCanonicalName() + ") element).mdfGetMDFContainer();");
            eif();
            eif();
        }
        if (me.getAggregation() == AggregationKindEnum.COMPOSITE)
            line("element.updateMDFContainerFor" + NameUtil.uname(_jmi.genName(me)) + "(this, containerToBeReplaced);");
        generateRemoveRememberedLastParent("this");
        if (me.getAggregation() == AggregationKindEnum.COMPOSITE && containerNames.getValue1().size() > 0)
            line("containerToBeReplaced = savedContainerToBeReplaced;");
        if (!containerNames.getValue2().isAttribute() && me.getAggregation() != AggregationKindEnum.COMPOSITE)
            eif();
        if (oppositeEnd.getType() != containerNames.getValue2() && me.getAggregation() != AggregationKindEnum.COMPOSITE)
            eif();

        eforeach();
        eif();
    }

}
