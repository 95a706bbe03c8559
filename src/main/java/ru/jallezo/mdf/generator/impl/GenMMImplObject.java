/*
 * Writes the Java source of the implementation class for one MOF class, line by line, through the
 * indenting helpers (line, sblock/eblock, sif/eif, pelse) inherited from the interface writer. The
 * first constructor drives the whole run. It records the class, builds the per-shape association
 * generators, collects the shared member sets and the composite-container map, then emits the
 * header and each method in a fixed order inside one class block. Most writers iterate notImpl(),
 * instanceAttributes, instanceOtherEnds, _thisReuseAsssociationEnds or compositeContainers, so
 * these must be filled before the first writer runs.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;

import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.MofFile;
import javax.jmi.model.Operation;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKindEnum;

import org.eclipse.core.runtime.Assert;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplInterface;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenMMImplObjectRefAPI;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import ru.jallezo.mdf.mof.MOF;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * The unchecked suppression covers the raw MOF collections (getContents, getSupertypes,
 * getTypedElements, tag values) that are cast to typed collections or iterated as typed elements
 * throughout this class.
 */
@SuppressWarnings("unchecked")
public class GenMMImplObject extends GenMMInterfaceWriter
{
  /**
   * Accepts only classes that are not the root of any MDF container.
   */
  class NoContainerTypesFilter implements GenMMInterfaceWriter.ITypesFilter
  {
    /**
     * Rejects every class that roots at least one container. The lookup uses size() on the map
     * entry, so every class offered must have an entry in getRootClassesToContainers, possibly
     * empty. genUpdateMDFContainerNonRoot passes this filter to getAllSubTypes when it checks
     * whether thisCls is among a contained class's subtypes.
     */
    @Override
    public boolean shouldAddType(MofClass cls)
    {
      if (GenMMImplObject.this._generator.getRootClassesToContainers().get(cls).size() > 0)
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Rejects classes that are the root of a container contained in the given container.
   */
  class ContainedClassFilter implements GenMMInterfaceWriter.ITypesFilter
  {
    /**
     * The container whose directly contained containers decide whether a class is rejected.
     */
    private MofContainer container;

    ContainedClassFilter(MofContainer container)
    {
      this.container = container;
    }

    @Override
    public boolean shouldAddType(MofClass cls)
    {
      // Only the first root container of the class is looked at. A class rooting X and Y is
      // rejected only when X, the first one the iterator yields, is one of container's contained
      // containers. A null or empty entry means the class roots nothing, and it is accepted.
      Collection rootContainers = GenMMImplObject.this._generator.getRootClassesToContainers().get(cls);
      if (rootContainers != null && rootContainers.size() > 0
          && container.getContainedMofContainers().contains(rootContainers.iterator().next()))
      {
        return false;
      }
      return true;
    }
  }

  private static final boolean DEBUG = false;

  protected MofClass thisCls; // the whole class being based upon

  /**
   * Holds member information. Call {@link #collectMembers()} at desired pipeline position.
   * Ends iterated to emit relation collection and child checks; for each entry the opposite end
   * gives the related type.
   */
  protected Set<AssociationEnd> instanceOtherEnds = new HashSet<AssociationEnd>(); // the "other" ends of the composite inverse relations that are instance level only
  /**
   * see {@link #instanceOtherEnds}
   * Only the attributes held here are copied by the generated cloneAttributes.
   */
  protected Set<Attribute> instanceAttributes = new HashSet<Attribute>();
  /**
   * One generator per association shape: reference-reference, set-set, reference-list and
   * list-set. Every end is offered to all four, as in generateNotImplStructure and the
   * container-update writers. Each receives the composite ends from _thisReuseAsssociationEnds in
   * its constructor.
   */
  protected GenImplRefRefAssociation genRefRef = null;
  protected GenImplSetSetAssociation genSetSet = null;
  protected GenImplRefListAssociation genRefList = null;
  protected GenImplListSetAssociation genListSet = null;
  /**
   * Emits the interface members for one class at a time. generateNotImplStructure calls it once
   * per class in notImpl().
   */
  protected GenImplInterface genImplInterface = null;

  /**
   * Maps each composite end of this class or a supertype to a pair: the containers shared with the
   * class found on the part side, and that class. Built once by computeCompositeContainers and
   * read by writeContainerSupport.
   */
  private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> compositeContainers;
  /**
   * Every association end typed by this class or one of its supertypes, as an unmodifiable list.
   * It must be assigned before computeCompositeContainers and updateInheritedContainerEnds run,
   * since both read it.
   */
  private List<AssociationEnd> allAssociationEnds;

  /**
   * Passed to the behavior-hook package and name lookups in writeCloneMethods. It is only
   * consulted when hasBehaviorHook is set.
   */
  private boolean behaviorHookFlag;
  /**
   * When set, internalClone instantiates the behavior-hook class instead of the plain generated
   * class, and copies the hook's additional data across to the copy.
   */
  private boolean hasBehaviorHook;

  /**
   * The composite ends among all ends of this class and its supertypes, whose opposite-side
   * objects are this object's parts. Filled by collectReuseAssociationEnds before the four
   * association generators are built, because their constructors receive this list.
   */
  protected List<AssociationEnd> _thisReuseAsssociationEnds;
  /**
   * True for MofFile classes. The generated class then extends the file base class when it has no
   * generated superclass.
   */
  private boolean extendsFileImpl;
  private boolean processed = false;
  /**
   * Guards writeModelRootFlag, so mdfIsModelRoot is emitted at most once even when several classes
   * in notImpl() carry the model-root tag.
   */
  private boolean modelRootWritten = false;

  /**
   * Writes the complete implementation file for thisCls. Order matters: the reuse ends are
   * collected before the association generators that take them. allAssociationEnds is set before
   * computeCompositeContainers reads it. collectMembers runs before any writer that loops over the
   * member sets. Inside the class block the method writers run in a fixed sequence, and the output
   * is closed in the finally block.
   */
  public GenMMImplObject(GenMM mm, MofClass thisCls, JMIUtil jmi, boolean hasBehaviorHook, boolean behaviorHookFlag)
    throws java.io.IOException, GGenException
  {
    // The package comes from the container of thisCls, and the file name from its generated class
    // name. For example, a class that nameOfClass maps to FooImpl is written to FooImpl.java. The
    // call happens before the try block.
    super(mm,
        jmi.javaClassPackage(container(thisCls)),
        jmi.nameOfClass(getName(jmi,thisCls)) + ".java",
        jmi);

    try
    {
      this.thisCls = thisCls;
      this.extendsFileImpl = this.thisCls instanceof MofFile;
      this.hasBehaviorHook = hasBehaviorHook;
      this.behaviorHookFlag = behaviorHookFlag;
      // Every sub-generator below is built on this one shared state. It is made from this writer's
      // character buffer, iteration counter and indent level, so their output lands in this file.
      CommonState commonState = new CommonState(mm, jmi, _charArray, _iterNum, _indentLevel);

      // GenMdfAPI gets the member sets before collectMembers fills them. collectMembers fills
      // these very set objects and only afterwards replaces this class's fields with unmodifiable
      // views.
      GenMdfAPI genMdfAPI = new GenMdfAPI(commonState, thisCls, instanceAttributes, instanceOtherEnds, false);
      GenMdfFileAPI genFileAPI = new GenMdfFileAPI(commonState, thisCls);
      GenAttributeAPI genAttributeAPI = new GenAttributeAPI(commonState, thisCls, ScopeKindEnum.INSTANCE_LEVEL);
      GenMDFReuseUnit genMdfReuse = new GenMDFReuseUnit(commonState, thisCls);
      GenMMImplObjectRefAPI genImplObjectRefAPI = new GenMMImplObjectRefAPI(commonState, thisCls);

      // Must precede the association generators below, which take _thisReuseAsssociationEnds in
      // their constructors.
      collectReuseAssociationEnds();

      genRefRef = new GenImplRefRefAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genSetSet = new GenImplSetSetAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genRefList = new GenImplRefListAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genListSet = new GenImplListSetAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genImplInterface = new GenImplInterface(commonState, thisCls);

      // Assigned before computeCompositeContainers, which walks allAssociationEnds to pick the
      // composite ends.
      allAssociationEnds = collectAllAssociationEnds();
      compositeContainers = computeCompositeContainers();

      // Fills instanceAttributes and instanceOtherEnds. Every writer from here on iterates them,
      // and a second call is not possible.
      collectMembers();

      // headers
      prolog();
      // implementation class
      generateClassDeclaration();
      //class body startpoint
      sblock();
      // Everything emitted from here to the closing eblock becomes a member of the generated
      // class, in this order.
      generateConstructors(thisCls, "");
      generateIsPossibleContainerRoot(thisCls);
      generateReplaceData(notImpl());
      generateNotImplStructure();

      // The container-support methods come first. updateInheritedContainerEnds then adds
      // updateMDFContainerFor methods for composite relations declared in supertypes outside
      // notImpl().
      writeContainerSupport();
      updateInheritedContainerEnds();
      writeGetElementContents();
      writeGetLoadedElementContents();
      writeGetInternalElementContents();
      writeContainsInvisibleElementContents();
      mdfGetInterfaceClass(thisCls);
      writeCleanup();
      writeDetachModelReferences();

      generateInternalElementHandlers();

      generateCanBeElementAdded();
      generateCanBeElementRemoved();
      generateElementAddedMethod();
      generateElementRemovedSwitch();
      generateElementSetAt();

      // These API generators write through the shared state, so their methods appear at this point
      // of the class body.
      genMdfAPI.generate();
      genAttributeAPI.generate();
      genImplObjectRefAPI.generate();
      genFileAPI.generate();
      genMdfReuse.generate();
      genListSet.generateInternalGetOppositeCollection();

      writeIsReuseable();
      writeCloneMethods();
      writeCloneAttributes();
      writeCloneChildren();
      writeCloneSameContainer();
      generateInternalCloneRelations();
      generateTaggedRelationSwitches();
      generateInternalCollectMDFReferences();
      generateLinkedWithMethods();
      generateHasChildrenMethods();
      generateNeedsContextCopyMethod();
      generateMDFGetAttributes();
      // Writes both the write and read methods for attributes and for relations, driven by the
      // same attribute set and the same instanceOtherEnds, so the stream order on write matches
      // the order on read.
      generateSerialization();
      generateTypeChangeEvaluators();
      //class body endpoint
      eblock();
    } finally
    {
      // Runs even when a writer throws, so the output is closed in every case.
      close();
    }
  }

  /**
   * Updates MDF containers of compositions whose ends are not declared by the not-implemented classes.
   */
  private void updateInheritedContainerEnds()
  {
    // No supertypes, done
    if (thisCls.getSupertypes().size() == 0) {
      return;
    }
    // Starts from all ends of this class and its supertypes and removes those listed for classes
    // in notImpl(). What remains are ends of supertypes that lie outside notImpl().
    Set<AssociationEnd> ends = new HashSet<AssociationEnd>(allAssociationEnds);
    for (MofClass cls : notImpl())
    {
      Collection<TypedElement> typedElements = _jmi.elementsByType(cls);
      for (TypedElement te : typedElements)
      {
        if (te instanceof AssociationEnd)
        {
          ends.remove(te);
        }
      }
    }
    for (AssociationEnd end : ends)
    {
      AssociationEnd otherEnd = _jmi.oppositeEnd(end);
      // Only relations whose opposite end is composite get an updateMDFContainerFor method.
      // callSuperImpl is false, so the emitted method does not call super.
      if (otherEnd.getAggregation() == AggregationKindEnum.COMPOSITE)
      {
        genUpdateMDFContainerForAssociationEnd(end, otherEnd, false);
      }
    }
  }

  /**
   * Creates a generator writing into the given shared state.
   */
  public GenMMImplObject(CommonState commonState, MofClass thisCls)
  {
    // Writes no output. It only fills the member sets, so methods reading instanceAttributes or
    // instanceOtherEnds can be used afterwards. Fields set only by the other constructor, such as
    // the association generators, allAssociationEnds and compositeContainers, stay null here.
    super(commonState);
    this.thisCls = thisCls;
    collectMembers();
  }

  /**
   * True when some non-derived association of a class in cls's not-implemented set has a list as
   * its opposite end, so instances of cls hold an ordered multi-valued relation. Attributes are
   * not considered, so a class whose only lists are attributes gets no elementSetAt method.
   */
  private boolean hasListAssociation(MofClass cls) {
    for (MofClass notImplCls : utilNotImpl(cls, extendedClass(cls)))
    {
      Collection<TypedElement> typedElements = _jmi.elementsByType(notImplCls);
      for (TypedElement te : typedElements)
      {
        if (te instanceof AssociationEnd)
        {
          AssociationEnd otherEnd = _jmi.oppositeEnd((AssociationEnd) te);
          if (!((Association) otherEnd.getContainer()).isDerived() && _jmi.isList(otherEnd))
            return true;
        }
      }
    }

    return false;
  }

  /**
   * Emits elementSetAt, a switch on collection id that handles replacing an element at a position
   * in list relations and list attributes. Ids already emitted are remembered in collectionIds. A
   * repeated id gets only an ignore comment, which keeps duplicate case labels out of the emitted
   * switch.
   */
  private void generateElementSetAt()
  {
    if (!hasListAssociation(thisCls))
      return;

    line("public void elementSetAt(" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object removed, Object added)");
    sblock();
    line("switch(collectionId)");
    sblock();
    Map<String, ModelElement> collectionIds = new HashMap<String, ModelElement>();

    for (MofClass notImplCls : notImpl())
    {
      Collection<TypedElement> typedElements = _jmi.elementsByType(notImplCls);
      for (TypedElement te : typedElements)
      {
        if (te instanceof AssociationEnd)
        {
          AssociationEnd thisEnd = (AssociationEnd)te;
          AssociationEnd otherEnd = _jmi.oppositeEnd(thisEnd);
          if (!((Association) otherEnd.getContainer()).isDerived() && _jmi.isList(otherEnd))
          {
            String cid = _jmi.genCollectionId(otherEnd);
            if (collectionIds.get(cid) != null)
            {
              line("// ignore elementSetAtCase30 for "+cid);
              continue;
            }
            collectionIds.put(cid, otherEnd);
            generateElementSetAtCase(thisEnd, otherEnd);
          }
        }
      }
      // The attributes of thisCls are scanned once per class in notImpl(). Only the first pass
      // emits cases. Later passes find the ids in collectionIds and write ignore comments instead.
      for (Object ce : thisCls.getContents())
      {
        if (ce instanceof Attribute && _jmi.isList((Attribute) ce))
        {
          String cid = _jmi.genCollectionId(ce);
          if (collectionIds.get(cid) != null)
          {
            line("// ignore elementSetAtCase31 for "+cid);
            continue;
          }
          collectionIds.put(cid, (ModelElement) ce);
          generateElementSetAtAttributeCase((Attribute) ce);
        }
      }
    }

    // delegate to super if a superclass has a list association
    HashSet<MofClass> su = notImpl();
    // The default branch delegates to super only when another class in notImpl() has a list
    // association. One such class is enough, hence the break. Without one, unknown ids fall out of
    // the switch and do nothing.
    su.remove(thisCls);
    for (MofClass cl : su)
    {
      if (hasListAssociation(cl))
      {
        line("default: super.elementSetAt(list, collectionId, position, removed, added);");
        break;
      }
    }
    
    eblock();
    eblock();
  }

  /**
   * Collects the public, instance-level operations declared directly in cls and hands them to a
   * GenImplOperation. That generator writes through a fresh shared state built from this writer's
   * buffer. Non-public or classifier-level operations produce nothing.
   */
  private void generateOperations(MofClass cls) throws IOException
  {
    Collection<Operation> ops = new ArrayList<Operation>();
    Collection contents = cls.getContents();
    for (Object element : contents)
    {
      if (element instanceof Operation)
      {
        Operation op = (Operation) element;
        if (op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS &&
            op.getScope() == ScopeKindEnum.INSTANCE_LEVEL)
        {
          ops.add(op);
        }
      }
    }

    CommonState commonState = new CommonState(getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
    new GenImplOperation(commonState, ops).generate();
  }

  public void mdfGetInterfaceClass(MofClass cls)
  {
    line("public Class mdfGetInterfaceClass()");
    sblock();
    // The returned class literal is the generated interface, found through the interface package
    // of the class's container plus the interface name.
    line("return " + _jmi.javaInterfacePackage(container(cls)) + "." + _jmi.nameOfInterface(cls) + ".class;");
    eblock();
  }

  /**
   * Emits the public constructor taking the outermost package, which also applies the auto-value
   * settings, and the protected constructor that restores uuid and xmiid without them. With
   * container support, the two container constructors come first and the
   * handleMDFContainerCreation override comes last.
   */
  @Override
  protected void generateConstructors(ModelElement clazz, String suffix)
  {
    if(_jmi.isGenerateContainerSupport()) {
      generateContainerConstructors(clazz, suffix);
    }
    line( "public " + _jmi.nameOfClass(name(clazz), suffix) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r)" );
    sblock();
    line( "super(r);");
    generateAutoValueSettings();
    eblock();

    line( "protected " + _jmi.nameOfClass(name(clazz), suffix) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, String uuid, String xmiid)" );
    sblock();
    line( "super(r,uuid,xmiid);");
    eblock();
    
    if(_jmi.isGenerateContainerSupport())    {
      generateRootContainerCreation(clazz);
    }
  }

  /**
   * Writes handleMDFContainerCreation only for concrete classes that root at least one container.
   * When a class roots several, an error is recorded but generation continues with the first
   * container the collection yields.
   */
  private void generateRootContainerCreation(ModelElement clazz) {
    if(clazz instanceof MofClass) {
      MofClass cls = (MofClass) clazz;

      if(cls.isAbstract()) {
        return;
      }

      Collection<MofContainer> mdfContainers = _generator.getRootClassesToContainers().get(cls);
      String t = _jmi.getFullQualifiedInterfaceName((MofClass) clazz);

      if(mdfContainers.size() > 0) {
        if(mdfContainers.size() > 1) {
          List<String> containerNames = new ArrayList<String>(mdfContainers.size());
          for(MofContainer con : mdfContainers) {
            containerNames.add(con.getName());
          }
          _generator.addError("class {0} can be root of multiple containers: {1}", cls.getName(), containerNames);
        }
        // The emitted method returns at once when createContainer is false, so only the
        // constructor path that asks for a container builds one.
        MofContainer container = mdfContainers.iterator().next();

        // see MDFObjectImpl constructor
        line("// will be called by the constructor of MDFObjectImpl");
        line("protected void handleMDFContainerCreation(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, "
          + MContainerType.class.getCanonicalName() + "<?> containerType, boolean createContainer, String contextUUID)");
        sblock();
        sif("!createContainer");
        line("return;");
        eif();
        // A model-root class always gets a new container type flagged as model root, and always
        // creates a container instance. It makes up a new context UUID when none was passed.
        if(_generator.hasTag(cls, MDFTag.MODEL_ROOT, true)) {
          line(MContainerTypeImpl.class.getCanonicalName() + "<" + t + "> mofContainerType = new " + MContainerTypeImpl.class.getCanonicalName() + "<" + t + ">(" + t + ".class, r);");
          line("mofContainerType.mdfSetModelRootContainer(true);");
          sif("contextUUID == null");
          line("contextUUID = " + UUIDFactory.class.getCanonicalName() + ".createUUID();");
          eif();
          generateContainerSetup(container);
          generateContainerInstanceCreation(t);
        } else {
          // Other roots reuse the passed container type, cast to their interface, or create one.
          // With a context UUID they build a container instance. Otherwise the type itself becomes
          // the container, with this object as root and member.
          line(MContainerType.class.getCanonicalName() + "<" + t + "> mofContainerType = containerType != null ? containerType.castTo(" + t + ".class) : new " + MContainerTypeImpl.class.getCanonicalName() + "<" + t + ">(" + t + ".class, r);");
          generateContainerSetup(container);
          sif("contextUUID != null");
          generateContainerInstanceCreation(t);
          pelse();
          line("mofContainerType.mdfSetRoot(this);");
          line("mofContainerType.mdfAddContainedElement(this);");
          line("_mdfContainer = mofContainerType;");
          eif();
        }
        // Both paths register the container type with the outermost package as a reusable
        // container, after the instance (if any) was registered as reused.
        line("r.addReusableContainer(mofContainerType);");
        eblock();
      }
    }
  }

  /**
   * The emitted fragment builds a container instance from mofContainerType, gives it the context
   * UUID, makes this object its root and first member, registers it as reused, and installs it as
   * _mdfContainer. It relies on the locals r, contextUUID and mofContainerType of the surrounding
   * emitted method.
   */
  private void generateContainerInstanceCreation(String t) {
    line(MContainerInstance.class.getCanonicalName() + "<" + t + "> mofContainerInstance = mofContainerType.mdfNewInstance();");
    line("mofContainerInstance.setUUID(contextUUID);");
    line("mofContainerInstance.mdfSetRoot(this);");
    line("mofContainerInstance.mdfAddContainedElement(this);");
    line("r.addReusedContainer(mofContainerInstance);");
    line("_mdfContainer = mofContainerInstance;");
  }

  /**
   * Sets the container type's name, and its knowledge object obtained from the outermost package
   * by the same name. It needs the mofContainerType and r locals of the surrounding emitted
   * method.
   */
  private void generateContainerSetup(MofContainer container) {
    line("mofContainerType.mdfSetName(\"" + container.getName() + "\");");
    line(MDFContainerKnowledge.class.getCanonicalName() + " mdfContainerKnowledge = r.mdfCreateMDFContainerKnowledge(\"" + container.getName() + "\");");
    line("mofContainerType.mdfSetContainerKnowledge(mdfContainerKnowledge);");
  }
  
  /**
   * The first constructor moves the new object into the given container. Because super(r) may
   * already have attached it to a container, it is removed from that one before joining the new
   * one. The second forwards the creation arguments to the base constructor, which calls
   * handleMDFContainerCreation, then applies the auto values.
   */
  private void generateContainerConstructors(ModelElement clazz, String suffix) {
    line("// generated by " + getClass().getSimpleName() + "#generateConstructors");
    line( "public " + _jmi.nameOfClass(name(clazz), suffix) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, " + MContainer.class.getCanonicalName() + " mdfContainer)" );
    sblock();
    line( "super(r);");
    sif("_mdfContainer != null");
    line("_mdfContainer.mdfRemoveContainedElement(this);");
    eif();
    line("_mdfContainer = mdfContainer;");
    line("_mdfContainer.mdfAddContainedElement(this);");
    eblock();

    line( "public " + _jmi.nameOfClass(name(clazz), suffix) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, " + MContainerType.class.getCanonicalName() + "<?> containerType, boolean createContainer, String contextUUID)" );
    sblock();
    line( "super(r, containerType, createContainer, contextUUID);");
    generateAutoValueSettings();
    eblock();

  }

  /**
   * Emits three mdfClone overloads that narrow the base result to this class's interface,
   * mdfCloneForReusage, and internalClone. internalClone creates one copy of this object and
   * registers it in the clone environment. The first overload forwards with a null revision and a
   * null branch.
   */
  private void writeCloneMethods() {
    String name = _jmi.getFullQualifiedInterfaceName(thisCls);
    line("public " + name + " mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer,"
         + " boolean copyExternalRelations, boolean preserveElementUUIDs, "
         + MContainer.class.getCanonicalName() + "<?> containerToLinkWith, "
         + MDFOutermostPackage.class.getCanonicalName() + " destinationOutermostPackage" + ")");
    sblock();
    line("return this.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, (String) null, null, containerToLinkWith, destinationOutermostPackage);");
    eblock();

    line("public " + name + " mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer,"
         + " boolean copyExternalRelations, boolean preserveElementUUIDs, String destinationRevision, String destinationBranch, "
         + MContainer.class.getCanonicalName() + "<?> containerToLinkWith, "
         + MDFOutermostPackage.class.getCanonicalName() + " destinationOutermostPackage" + ")");
    sblock();
    line("return (" + name + ") super.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, destinationRevision, destinationBranch, containerToLinkWith, destinationOutermostPackage);");
    eblock();
    
    line("public " + name + " mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer,"
         + " boolean copyExternalRelations, boolean preserveElementUUIDs, "
         + MDFObject.IRevisionIncrementor.class.getCanonicalName() +" revisionIncrementor, String destinationBranch, "
         + MContainer.class.getCanonicalName() + "<?> containerToLinkWith, "
         + MDFOutermostPackage.class.getCanonicalName() + " destinationOutermostPackage" + ")");
    sblock();
    line("return (" + name
         + ") super.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, revisionIncrementor, destinationBranch, containerToLinkWith, destinationOutermostPackage);");
    eblock();
    
    line("public " + name + " mdfCloneForReusage("
         + MContainer.class.getCanonicalName() +"<?> parentContainer, "
         + MDFObject.class.getCanonicalName() + " newParent" + ")");
    sblock();
    // Classes tagged as reuse-unit aggregation containers may only be reused while the repository
    // runs with ignore-disabled-reuse-by-branching. Otherwise the emitted method throws and points
    // to mdfCloneReuseUnit. Both branches end in the same super call.
    if( _generator.hasTag(thisCls, MDFTag.RU_AGGREGATION_CONTAINER) ){
      sif("!repository.isExecWithIgnoreDisabledReuseByBranching()");
      line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"Reuse of ReuseUnit not allowed, use mdfCloneReuseUnit instead\");");
      eif();
      line("return (" + name
           + ") super.mdfCloneForReusage(parentContainer, newParent);");
    }else{
      line("return (" + name
           + ") super.mdfCloneForReusage(parentContainer, newParent);");
    }
    eblock();

    line("public " + name + " internalClone(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment" + ")");
    sblock();
    line("boolean forceCheckout = false;");
    // Abstract classes never instantiate a copy. Their internalClone always throws.
    if (thisCls.isAbstract()) {
      line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"no cloning supported in abstract class\");");
    } else {
      // Preserving UUIDs within the same outermost package reuses the element. A non-reuseable
      // element is refused unless the repository runs with ignore-disabled-reuse-by-branching. In
      // that case forceCheckout is set, so the copy is later recorded as requiring a branch.
      // logArtifactReused runs for every such reuse.
      sif("!cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveElementUUIDs");
      sif("!this.mdfIsReuseable()");
      sif("!repository.isExecWithIgnoreDisabledReuseByBranching()");
      line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"reuse is not supported for this object\");");
      eif();
      line("forceCheckout = true;");
      eif();
      line("logArtifactReused();");
      eif();
      
      String nameOfImplClass = "";
      // When a behavior hook exists, its class is the one instantiated, so the copy has the same
      // concrete hook type as the original.
      if(hasBehaviorHook){
         nameOfImplClass = _jmi.getPackageOfBehaviorHookClass(thisCls, behaviorHookFlag) +"."
                            + _jmi.getNameOfBehaviorHookClass(thisCls, behaviorHookFlag);
      }else{
         nameOfImplClass = _jmi.nameOfClass(name(thisCls),"");
      }
      line(nameOfImplClass+" result;");
      // The UUID is the original's version id when preserving UUIDs, and a fresh one otherwise.
      // With container support it may still be replaced below by the container type's UUID.
      line("String uuid = cloneEnvironment._preserveElementUUIDs ? this.mdfGetVersionID() : "+UUIDFactory.class.getCanonicalName()+".createUUID();");
      if( !_jmi.isGenerateContainerSupport() ) {
        line("result = new " + nameOfImplClass +"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage);");
        if(hasBehaviorHook){
          line("result.businesshookMDFSetAdditionalData(((" + nameOfImplClass +") this).businesshookMDFGetAdditionalData());");
        }
      } else {
        // The container to link with is used up by the first copy. The field is cleared, so
        // children cloned later with the same environment take the container path below instead.
        sif("cloneEnvironment._containerToLinkWith != null");
          line("result = new " + nameOfImplClass +"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage, cloneEnvironment._containerToLinkWith);");
          line("cloneEnvironment._containerToLinkWith = null;");
        pelse();
        line(MContainerType.class.getCanonicalName()+"<?> containerType = null;");
        // Only the root of a container creates a container for its copy. The container type is
        // taken as it is when UUIDs are preserved, and cloned otherwise.
        line("boolean createContainer = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetRoot() == this;");
        sif("createContainer");
          sif("cloneEnvironment._preserveElementUUIDs");
            line("containerType = this.mdfGetMDFContainer() != null ? this.mdfGetMDFContainer().mdfGetContainerType() : null;");
          pelse();
            line("containerType = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetContainerType() != null ? this.mdfGetMDFContainer().mdfGetContainerType().clone(): null;");
            line();
          eif();
        eif();
        // A copy into a foreign outermost package needs a container type owned by that package. It
        // carries the element UUID and the original's revision and branch.
        sif("containerType != null && cloneEnvironment._foreignDestinationOutermostPackage");
          line("containerType = new " + MContainerTypeImpl.class.getCanonicalName() +"(containerType.mdfGetRootType(),cloneEnvironment._destinationOutermostPackage);");
          line("containerType.setUUID(uuid);");
          line("containerType.mdfSetRevision(this.mdfGetRevision());");
          line("containerType.mdfSetBranch(this.mdfGetBranch());");
        eif();
        line("containerType = internalHandleRevisionBranchWhileCloning(containerType,cloneEnvironment,uuid);");
        sif("containerType != null");
          line("uuid = containerType.getUUID();");
        eif();
        // An instance container is built when the environment asks for instances, or when the
        // original already lives in a container instance. The context UUID is kept from the
        // original only for foreign-package copies with preserveContextUUID; otherwise a new one
        // is created.
        line("boolean createInstance = cloneEnvironment._createInstances || this.mdfGetMDFContainer() instanceof " +MContainerInstance.class.getCanonicalName()+"<?>;");
        line("String contextUUID = null;");
        sif("createInstance");
          line("contextUUID = cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveContextUUID ? this.mdfGetMDFContainer().getUUID():"+UUIDFactory.class.getCanonicalName()+".createUUID();");
        eif();
        // This four-argument constructor leads to handleMDFContainerCreation, which builds the
        // copy's container from containerType, createContainer and contextUUID.
        line("result = new " + nameOfImplClass +"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage, containerType, createContainer, contextUUID);");
        eif();
        if(hasBehaviorHook){
          line("result.businesshookMDFSetAdditionalData(((" + nameOfImplClass +") this).businesshookMDFGetAdditionalData());");
        }
        sif("result.mdfGetMDFContainer() != null");
          line("((" + MContainerImpl.class.getCanonicalName()+"<?>) result.mdfGetMDFContainer()).deactivateSynchronization();");
        eif();
      }
      // An XMI id is only handled when the original has one. It is kept for foreign-package copies
      // that preserve XMI ids, and regenerated in every other case.
      sif("this.getXMIID() != null");
      sif("cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveXMIIDs");
      line("result.setXMIID(this.getXMIID());");
      pelse();
      line("result.mdfGenXmiId();");
      eif();
      eif();
      line("result.mdfInternalSetUUID(uuid);");
      if( _jmi.isGenerateContainerSupport() ) {
        sif("result.mdfGetMDFContainer() != null");
          line("cloneEnvironment._mdfContainers.add(result.mdfGetMDFContainer());");
        eif();
      }
      // Both lookup maps are filled before attributes and relations are copied.
      // internalCloneRelations and cloneChildren later find destinations through _originalToClone.
      line("cloneEnvironment._clonesToOriginal.put(result, this);");
      line("cloneEnvironment._originalToClone.put(this, result);");
      sif("cloneEnvironment._withAttributes");
      line("cloneAttributes(result,cloneEnvironment);");
      eif();
      sif("forceCheckout");
      line("repository.getIgnoreDisabledReuseByBranching().putArtifactRequiringBranch(result);");
      eif();
      if( _jmi.isGenerateContainerSupport() ) {
        sif("cloneEnvironment._withSameContainer");
        line("cloneSameContainer(cloneEnvironment, result);");
        eif();
      }
      line("return result;");
    }
    eblock();
  }
  
  /**
   * Only classes with a REUSEABLE tag get the override. The tag must carry exactly one value, or
   * Assert.isTrue fails at generation time. Boolean.valueOf maps "true" in any letter case to true
   * and every other value to false; a value of "yes", for example, emits return false.
   */
  private void writeIsReuseable() {
    if( _jmi.isGenerateContainerSupport() ){
      
      Tag isReuseable = _generator.getTag(thisCls, MDFTag.REUSEABLE );
      if(isReuseable != null){
        line("@Override");
        line("public boolean mdfIsReuseable()");
        sblock();
          List<String> values = isReuseable.getValues();
          Assert.isTrue(values.size() == 1);
          Boolean reuseable = Boolean.valueOf(values.get(0));
          //das folgende Wrapen in einen Boolean sorgt dafür das, dass ganze einigermassen valid als JavaCode ist.
          line("return " + Boolean.toString(reuseable.booleanValue()) + ";");
        eblock();
      }
    }

  }

  /**
   * Emits cloneAttributes, which copies instanceAttributes into the destination and then calls
   * super for inherited ones. Volatile attributes are never copied. Configuration attributes are
   * copied only when the environment asks for context attributes. All other attributes are always
   * copied, subject to the auto-value guards.
   */
  private void writeCloneAttributes() {
    line("protected void cloneAttributes(" + _jmi.nameOfClass(name(thisCls),"")+ " destination,"+ MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment"+")");
    sblock();
    Set<Attribute> configAttributesWithoutTag = new HashSet<Attribute>();
    for (Attribute attr : instanceAttributes) {
      if( ((MOFAttributeImpl) attr).isVolatile() ){
        //do nothing
      } else if(  (attr.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) || (attr.getAttributeKind() == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) ) {
    	//handle configuration attributes
        configAttributesWithoutTag.add(attr);
      }else{
        //handle normal attributes
        boolean preserveAutoValuesTag = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
        // Creation and last-modification auto values are copied only when auto values are
        // preserved. An auto-value ID needs preserved UUIDs or preserved auto values. The guards
        // close below in reverse order of opening.
        if(preserveAutoValuesTag) sif("cloneEnvironment._preserveAutoValues");
        if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) sif("cloneEnvironment._preserveElementUUIDs || cloneEnvironment._preserveAutoValues");
        line("// " + attr.getName());
        // Multi-valued attributes go through collectionSetting on the destination's collection.
        // Single ones go through the destination's mutator, fed with this object's accessor.
        line(_jmi.isMultiple(attr) ? "collectionSetting(destination." + _jmi.getter(_jmi.genName(attr)) + ", " + _jmi.accessor(attr) + ");" : "destination." + _jmi.mutator(attr, _jmi.accessor(attr)) + ";");
        if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) eif();
        if(preserveAutoValuesTag) eif();
      }
    }
    line("//handle configuration-attributes");
    // The configuration block is emitted only when some configuration attribute exists. The
    // comment line above it is written either way.
    if( !configAttributesWithoutTag.isEmpty() ){
      sif("cloneEnvironment._copyContextAttributes");
        for (Attribute attr : configAttributesWithoutTag) {
          boolean preserveAutoValuesTag = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
          if(preserveAutoValuesTag) sif("cloneEnvironment._preserveAutoValues");
          // For configuration attributes the auto-value ID guard is reversed: the ID is copied
          // only when UUIDs are not preserved.
          if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) sif("!cloneEnvironment._preserveElementUUIDs");
          line("// " + attr.getName());
          line(_jmi.isMultiple(attr) ? "collectionSetting(destination." + _jmi.getter(_jmi.genName(attr)) + ", " + _jmi.accessor(attr) + ");" : "destination." + _jmi.mutator(attr, _jmi.accessor(attr)) + ";");
          if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) eif();
          if(preserveAutoValuesTag) eif();
        }
      eif();
    }
    line("super.cloneAttributes(destination,cloneEnvironment);");
    eblock();
  }
      
  /**
   * Emits cloneChildren. It copies every composite child held through ends of classes in
   * notImpl(), attaches the copy to target and, with withChildren set, recurses into each child.
   * Super runs first when implementation inheritance is enabled and a generated superclass exists.
   */
  private void writeCloneChildren() {
    line("@Override");
    line("public void cloneChildren(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName()
         + " cloneEnvironment, " + MDFObject.class.getCanonicalName() + " target)");
    sblock();

    if (_jmi.isImplHierarchieEnabled() && extendedClass(thisCls) != null ) {
      line("super.cloneChildren(cloneEnvironment, target);");
    }
    line(_jmi.nameOfClass(name(thisCls), "") + " destination = ("
         + _jmi.nameOfClass(name(thisCls),"") + ") target;");
    for( MofClass theSuperCls: notImpl()){
      for (TypedElement element : _jmi.elementsByType(theSuperCls)) {
        if ((element instanceof AssociationEnd)) {
          AssociationEnd end = (AssociationEnd) element;
          if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
            
            AssociationEnd oppEnd = _jmi.oppositeEnd(end);
            sif("this."+vname(oppEnd)+" != null");
            if (_jmi.isMulti(oppEnd)) {
              
              // A list with hidden elements cannot be copied completely, so the emitted code
              // throws before cloning any element of that list.
              sif("((" + MDFListImpl.class.getCanonicalName() + ")this."+vname(oppEnd)+")"+".containsInvisibleElements()");
              line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
              eif();
              
              // The loop walks the array from toArray(), not the live list.
              line("for(Object element : this."+vname(oppEnd)+".toArray())");
              sblock();
              line(MDFObjectImpl.class.getCanonicalName() +
                  " mdfObjectToClone = " + "(" + MDFObjectImpl.class.getCanonicalName() + ") element;");
              line(MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
              // A child in another container gets its own copy of the environment, so flag changes
              // made for it do not reach this object's environment. Children in the same container
              // share it.
              sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
              line("localCloneEnvironment = cloneEnvironment.clone();");
              eif();
              // The UUID flag is saved, cleared when the child needs a context copy, and restored
              // after the child is done. The next child therefore starts from the original value.
              line("boolean preserveElementUUIDs = localCloneEnvironment._preserveElementUUIDs;");
              sif("mdfObjectToClone.needsContextCopyWhileCloning(localCloneEnvironment)");
              line("localCloneEnvironment._preserveElementUUIDs = false;");
              eif();
              String name = _jmi.getFullQualifiedInterfaceName((MofClass) oppEnd
                .getType());
              line(name + " clone = (" + name
                + ")mdfObjectToClone.internalClone(localCloneEnvironment);");
              // A child that roots a container with a local reuse sequence of 0 or more passes
              // that sequence to its copy. A value of -1 is not passed.
              sif("mdfObjectToClone.mdfIsMDFContainerRoot() && mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence() > -1");
              line("((" + MDFObjectImpl.class.getCanonicalName()+ ")clone).mdfChangeLocalReuseSequence(mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence());");
              eif();
              // The copy is added to the destination before its own children are cloned.
              line("destination."+_jmi.getter(_jmi.genName(oppEnd))+".add(clone);");
              sif("cloneEnvironment._withChildren");
              line("((" + MDFObjectImpl.class.getCanonicalName()+ ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
              eif();
              line("localCloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;");
              eblock();
            } else {
              // A single child that is a not-visible proxy, or an object without read access,
              // stops cloning with InvisibleChildrenException.
              sif("this."+vname(oppEnd)+" instanceof "+ Constants.MDF_NOT_VISIBLE_OBJECT_PROXY
                    +" || (this."+vname(oppEnd)+" instanceof "+MDF_OBJECT+" && !(("+ MDF_OBJECT + ")this."+vname(oppEnd)+").hasReadAccess())");
              line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
              eif();
              String typename = _jmi.implType(oppEnd.getType());
              line(typename + " mdfObjectToClone = " + "(" + typename + ") this."+vname(oppEnd)+";");
              // Without container support the shared environment is used directly. With it, a
              // child in another container gets a copied environment, as in the multi-valued case.
              if( !_jmi.isGenerateContainerSupport() ) {
                String name = _jmi.getFullQualifiedInterfaceName((MofClass) oppEnd
                  .getType());
                line(name + " clone = (" + name
                  + ")mdfObjectToClone.internalClone(cloneEnvironment);");
                line("destination." + _jmi.setterName(_jmi.genName(oppEnd))
                  + "(clone);");
                sif("cloneEnvironment._withChildren");
                line("((" + MDFObjectImpl.class.getCanonicalName()
                  + ")mdfObjectToClone).cloneChildren(cloneEnvironment,clone);");
                eif();
              } else {
                line(MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
                sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
                line("localCloneEnvironment = cloneEnvironment.clone();");
                eif();
                String name = _jmi.getFullQualifiedInterfaceName((MofClass) oppEnd
                  .getType());
                line(name + " clone = (" + name
                  + ")mdfObjectToClone.internalClone(localCloneEnvironment);");
                line("destination." + _jmi.setterName(_jmi.genName(oppEnd))
                  + "(clone);");
                sif("cloneEnvironment._withChildren");
                line("((" + MDFObjectImpl.class.getCanonicalName()
                  + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
                eif();
              }
            }
            eif();
          }
        }
      }
    }
    eblock();
  }
  
  private void writeCloneSameContainer() {
    if( _jmi.isGenerateContainerSupport() ) {
      line("protected void cloneSameContainer(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + _jmi.nameOfClass(name(thisCls),"")+ " destination"+")");
      sblock();
      eblock();
    }
  }

    /**
     * Emits internalCloneRelations, which links each copy's non-composite relations once all
     * objects have been copied. Composite relations are skipped because cloneChildren handles
     * them. The destination comes from _originalToClone, so this must run after internalClone
     * registered this object.
     */
    private void generateInternalCloneRelations() {
        line("public void internalCloneRelations(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
        sblock();//{

        if (extendedClass(thisCls) != null)
            line("super.internalCloneRelations(cloneEnvironment);");
        String destinationClassName = _jmi.nameOfClass(name(thisCls), "");
        line(destinationClassName + "  destination = (" + destinationClassName + ") cloneEnvironment._originalToClone.get(this);");
        Set notImplClasses = notImpl();
        for (Iterator itClass = notImplClasses.iterator(); itClass.hasNext();) {
            MofClass cl = (MofClass) itClass.next();
            Collection contents = _jmi.elementsByType(cl);
            for (Iterator itCont = contents.iterator(); itCont.hasNext();) {
                TypedElement tElement = (TypedElement) itCont.next();
                if (tElement instanceof AssociationEnd) {
                    AssociationEnd asEnd1 = (AssociationEnd) tElement;
                    AssociationEnd asEnd2 = _jmi.oppositeEnd(asEnd1);
                    MofClass cl0 = (MofClass) asEnd2.getType();
                    String type0Name = _jmi.getFullQualifiedInterfaceName(cl0);
                    if (asEnd1.getAggregation() == AggregationKindEnum.COMPOSITE || asEnd2.getAggregation() == AggregationKindEnum.COMPOSITE)
                        continue;

                    // Decides which copy makes the link, so each pair is linked once. If this end
                    // is single, the link is set from here. If the opposite is single and this end
                    // is multi, the other side sets it. If both are multi and this end is ordered,
                    // the other side adds in its own list order, which keeps that order. If both
                    // are multi and unordered, it is set from here.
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

                    // Nothing is emitted at run time for a relation field that is null in the
                    // original.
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
     * Emits code for one single-valued relation. If the related element was copied too, its copy
     * is linked, or the link is left to the other side. If not, the element is external. Depending
     * on the environment flags and tags, it is then deep-copied into a foreign package, linked as
     * it is, or recorded as an open association end.
     */
    protected void internalGenCloneRelationSingle(AssociationEnd thisEnd, AssociationEnd otherEnd, String type0Name, boolean setFromThis) {
        line("Object element = this." + _jmi.getter(_jmi.genName(otherEnd)) + ";");
        line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif("clone == null");
        // Built as one Java boolean expression: any term allows handling an external relation.
        // TYPE_OF ends test the copyIsTypeOfRelations flag. Other ends ask
        // isRelationHandledLikeTypeOfForCloneAndSync at run time. FORCE_COPY_CONTEXT adds its
        // flag, and the lock-based check always ends the chain.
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
        // When this end is single, the external element can hold only one object of this class.
        // Linking it to the copy would move that link away from the original, so a warning is
        // logged instead.
        if (_jmi.isSingle(thisEnd)) {
            line(Log.class.getCanonicalName() + ".warning(\"it's not allowed to clone an external-relation with a multiplicity of 1: " + _jmi.getName(thisEnd) + "\");");
        } else {
            line("destination." + _jmi.setterName(_jmi.genName(otherEnd)) + "((" + type0Name + ") element);");
        }
        eif();
        eif();
        // When external relations are not copied but the open-association set is being filled,
        // this end is recorded for later completion.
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
     * Same decision as the single case, applied to each element of the collection. Ends tagged as
     * reuse-unit core or boundary aggregation only handle external elements while the repository
     * runs with ignore-disabled-reuse-by-branching; that extra guard is closed before the else-if.
     */
    protected void internalGenCloneRelationMulti(AssociationEnd thisEnd, AssociationEnd otherEnd, String type0Name, boolean setFromThis) {
        line("for(Object element : this." + vname(otherEnd) + ")");
        sblock();
        line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif("clone == null");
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
            line("// as relations are bi-directional it is possible the relation has been already created");
            // Both copies may reach the same pair, so the link is added only when the destination
            // does not hold it yet.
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
        if (!_jmi.isGenerateContainerSupport())
            return;
        line("public boolean mdfIsPossibleMDFContainerRoot()");
        sblock();
        Collection containers = _generator.getRootClassesToContainers().get(cl);
        // Returns true when the class roots one or more containers. An ambiguous class with
        // several roots still returns true, after the error is recorded.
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
     * Emits mdfReplaceData, which moves the data of srcarg into this object for each class in
     * notImpl() that srcarg implements and base is compatible with. Attributes go first, then
     * relations. Each value is taken out of the source before it is set here.
     */
    private void generateReplaceData(Set notImplClasses) {
        line("public void mdfReplaceData( " + MDFObject.class.getCanonicalName() + " srcarg, Class base)");
        sblock();
        line("super.mdfReplaceData(srcarg, base);");
        for (Iterator itClass = notImplClasses.iterator(); itClass.hasNext();) {
            MofClass cl = (MofClass) itClass.next();
            // A class's section runs only when srcarg has that interface type and base is that
            // type or a subtype of it.
            sif("srcarg instanceof " + _jmi.type(cl) + " && " + _jmi.type(cl) + ".class.isAssignableFrom(base)");
            line(_jmi.implType(cl) + " src = (" + _jmi.implType(cl) + ")srcarg;");
            List attrInClass = MOF.getAttributes(cl, false);
            for (Iterator itAttr = attrInClass.iterator(); itAttr.hasNext();) {
                Attribute attribute = (Attribute) itAttr.next();
                // Internal, classifier-level and volatile attributes are left in the source.
                if (_generator.hasTag(attribute, MDFTag.INTERNAL))
                    continue;
                if (ScopeKindEnum.CLASSIFIER_LEVEL == attribute.getScope()) {
                    continue;
                }
                if (((MOFAttributeImpl) attribute).isVolatile())
                    continue;
                if (attribute.getType() instanceof DataType) {
                    // Collections are copied into a List or Set, chosen by the attribute's list
                    // property. The source collection is cleared, and the copy is set here with
                    // collectionSetting.
                    if (_jmi.isMultiple(attribute)) {
                        sblock();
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
                        // A single object value is read from src, src's value is set to null, then
                        // this object's value is set. The object is never held by both at once.
                        String ctype = _jmi.type(attribute.getType());
                        sblock();
                        line(ctype + " c = src." + _jmi.accessor(attribute) + ";");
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
                // When the attached end is ordered, each related object keeps a list that contains
                // src. src is replaced by this at the same index, so the position is kept; for
                // example, [a, src, b] becomes [a, this, b] at index 1.
                if (_jmi.isOrdered(asEnd2)) {
                    if (_jmi.isMultiple(asEnd1)) {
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
                    // Unordered relations move like attributes. Collections are copied, cleared on
                    // src and set here; single values are read, nulled on src and set here.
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
     * Emits internalElementAdded. For each relation collection of classes in notImpl(), it writes
     * a change-log entry and fires an add event named after asEnd2, the end whose collection
     * changed. Nothing happens unless an event or a change log is needed. Unknown ids go to super.
     */
    protected void generateInternalElementAdded() {
        /**********
         * Add
         **********/
        sline("public void internalElementAdded( "+MDFListImpl.class.getCanonicalName()+" list, ");
        println("int collectionId, Object addedElement )");
        sblock();
        line("boolean needEvent = needEvent();");
        line("boolean needChangeLog = mdfNeedChangeLog();");
        sif("needEvent || needChangeLog");
        line("switch(collectionId) ");
        sblock();
        Set notImplClasses = notImpl();
        for (Iterator itClass = notImplClasses.iterator(); itClass.hasNext();) {
            MofClass cl = (MofClass) itClass.next();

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
        line("default: super.internalElementAdded(list, collectionId, addedElement);");
        eblock();
        eif();
        eblock();
    }

    /**
     * True when both ends are sets.
     */
    protected boolean isSetSetAssociation(AssociationEnd asEnd1, AssociationEnd asEnd2) {
        if (_jmi.isSet(asEnd1) && _jmi.isSet(asEnd2))
            return true;
        return false;
    }

    /**
     * Mirror of generateInternalElementAdded for removals, calling mdfChangeLogRelationRemove and
     * fireItemRemove.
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
        Set notImplClasses = notImpl();

        for (Iterator itClass = notImplClasses.iterator(); itClass.hasNext();) {
            MofClass cl = (MofClass) itClass.next();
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
        line("default: super.internalElementRemoved(list, collectionId, removedElement);");
        eblock();
        eif();
        eblock();
    }

    /**
     * True when both ends have upper bound 1, for example 0..1 against 1..1.
     */
    protected boolean isRefRefAssociation(AssociationEnd asEnd1, AssociationEnd asEnd2) {
        if (upper(asEnd1) == 1 && upper(asEnd2) == 1) {
            return true;
        }
        return false;
    }


    //section isInstance-level attributes
    protected boolean isInstanceLevelAttribute(Object cont) {
        // True only for attributes of instance scope that are not derived. Any other object gives
        // false.
        if (cont instanceof Attribute) {
            Attribute a = (Attribute) cont;
            if (ScopeKindEnum.INSTANCE_LEVEL == a.getScope() &&
                    !a.isDerived())
                return true;
            else return false;
        }
        return false;
    }

	/**
	 * Accepts a class only when it roots the given container. Every class offered needs an entry
	 * in getRootClassesToContainers.
	 */
	class ContainedTypesFilter implements ITypesFilter {
		private MofContainer	container;

		ContainedTypesFilter( final MofContainer container )
		{
			this.container = container;
		}

		public boolean shouldAddType( final MofClass mc )
		{
			return _generator.getRootClassesToContainers().get( mc ).contains( container );
		}
	}

	/**
	 * Emits cleanup, which drops this object's class-typed attribute values and its relation
	 * links, then calls super.
	 */
	private void writeCleanup() {
		line( "public void cleanup()" );
		sblock();

		for( final Attribute attribute : instanceAttributes ) {
			final String attrname = getName( attribute );
			// Only class-typed attributes are reset. A single one is set to null; a multi-valued
			// one gets a new empty collection of the class chosen from its multiplicity.
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					line( _jmi.setter( getName( attribute ), null ) + ";" );
				}
				else {
					final String className = _jmi.javaCollectionClass( attribute.getMultiplicity() );
					line( _jmi.setter( getName( attribute ), "new " + className + "()" ) + ";" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final String otherName = _jmi.genName( end );
			final String refName = getRefName( end );
			final AssociationEnd other = _jmi.oppositeEnd( end );
			final boolean typeOf = _generator.hasTag( other, MDFTag.TYPE_OF );
			if( upper( end ) == 1 ) {
				// When this side's end is tagged TYPE_OF, the emitted code refuses to unlink a
				// related object that is not checked out.
				if( typeOf ) {
					line( _jmi.type( end.getType() ) + " current = " + _jmi.getter( otherName ) + ";" );
					sif( "current != null && !current.mdfIsCheckedOut()" );
					line( "throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change - instance is checked in.\", current);" );
					eif();
				}
				line( _jmi.setter( otherName, "(" + _jmi.type( end.getType() ) + ")null" ) + ";" );
			}
			else {
				// Multi-valued relations are emptied with internalClear, passing the TYPE_OF flag
				// as a literal.
				line( "((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter( _jmi.genName( end ) ) + ").internalClear(" + Boolean.toString( typeOf ) + ");" );
			}
		}

		line( "super.cleanup();" );
		eblock();
	}

	/**
	 * Emits detachModelReferences. It sets the fields directly to null instead of going through
	 * setters, so no relation maintenance runs, and then calls super.
	 */
	private void writeDetachModelReferences() {
		line( "public void detachModelReferences()" );
		sblock();
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				line( vname( attribute ) + " = null;" );
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			line( vname( end ) + " = null;" );
		}
		line( "super.detachModelReferences();" );
		eblock();
	}

	/**
	 * Emits mdfGetElementContents: the super set, plus class-typed attribute values, plus the
	 * children on relations where this object is the composite side. Single getters may yield
	 * null, which ret.remove(null) drops at the end.
	 */
	private void writeGetElementContents() {
		line( "public Set mdfGetElementContents()" );
		sblock();
		line( "Set ret = super.mdfGetElementContents();" );
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					line( "ret.add(" + _jmi.getter( getName( attribute ) ) + ");" );
				}
				else {
					line( "ret.addAll(" + _jmi.getter( getName( attribute ) ) + ");" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			// The opposite of end is this side's end. Its being composite marks end's values as
			// children.
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				final String otherName = _jmi.genName( end );
				if( end.getMultiplicity().getUpper() == 1 ) {
					line( "ret.add(" + _jmi.getter( otherName ) + ");" );
				}
				else {
					line( "ret.addAll(" + _jmi.getter( otherName ) + ");" );
				}
			}
		}
		line( "ret.remove( null );" );
		line( "return ret;" );
		eblock();
	}

	/**
	 * Same selection as mdfGetElementContents, but the fields themselves are handed to
	 * mdfInternalAddLoadedArtifact or mdfInternalAddLoadedArtifactList instead of getter results.
	 */
	private void writeGetLoadedElementContents() {
		line( "public Set<" + MDFObject.class.getCanonicalName() + "> mdfGetLoadedElementContents()" );
		sblock();
		line( "Set<" + MDFObject.class.getCanonicalName() + "> ret = super.mdfGetLoadedElementContents();" );
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					writeLoadedArtifact( attribute );
				}
				else {
					writeLoadedArtifactList( attribute );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				if( end.getMultiplicity().getUpper() == 1 ) {
					writeLoadedArtifact( end );
				}
				else {
					writeLoadedArtifactList( end );
				}
			}
		}
		line( "ret.remove( null );" );
		line( "return ret;" );
		eblock();
	}

	/**
	 * Same selection again, read through internal getters and internalGetList, so proxies are
	 * returned as they are.
	 */
	private void writeGetInternalElementContents() {
		line( "/**" );
		line( "/* DO NOT USE!!! stictly internal method" );
		line( "/* these method is used to get children without dynamically loading the real artefacts" );
		line( "/* the returned list may contain @link MDFObjectProxy objects" );
		line( "*/" );
		line( "public Set mdfGetInternalElementContents()" );
		sblock();
		line( "Set ret = super.mdfGetInternalElementContents();" );
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					line( "ret.add(" + _jmi.getterInternal( getName( attribute ) ) + ");" );
				}
				else {
					line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( getName( attribute ) ) + ").internalGetList());" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				if( end.getMultiplicity().getUpper() == 1 ) {
					line( "ret.add(" + _jmi.getterInternal( _jmi.genName( end ) ) + ");" );
				}
				else {
					line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( _jmi.genName( end ) ) + ").internalGetList());" );
				}
			}
		}
		line( "ret.remove( null );" );
		line( "return ret;" );
		eblock();
	}

	/**
	 * Returns true at the first hidden child. A single child counts as hidden when it is a
	 * not-visible proxy, or an object without read access. A list is asked through
	 * containsInvisibleElements. Super is asked first.
	 */
	private void writeContainsInvisibleElementContents() {
		line( "/**" );
		line( "/* This method is used to check if at least one of the direct children of this artifact is not visible for the user" );
		line( "*/" );
		line( "public boolean mdfContainsInvisbleElementContents()" );
		sblock();
		sif( "super.mdfContainsInvisbleElementContents()" );
		line( "return true;" );
		eif();
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					final String getterInternal = _jmi.getterInternal( getName( attribute ) );
					line( "if(" + getterInternal + " instanceof " + Constants.MDF_NOT_VISIBLE_OBJECT_PROXY + " || (" + getterInternal + " instanceof " + MDF_OBJECT + " && !((" + MDF_OBJECT + ")" + getterInternal + ").hasReadAccess())) return true;" );
				}
				else {
					line( "if(((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter( getName( attribute ) ) + ").containsInvisibleElements()) return true;" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				if( end.getMultiplicity().getUpper() == 1 ) {
					final String getterInternal = _jmi.getterInternal( _jmi.genName( end ) );
					line( "if(" + getterInternal + " instanceof " + Constants.MDF_NOT_VISIBLE_OBJECT_PROXY + " || (" + getterInternal + " instanceof " + MDF_OBJECT + " && !((" + MDF_OBJECT + ")" + getterInternal + ").hasReadAccess())) return true;" );
				}
				else {
					line( "if(((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter( _jmi.genName( end ) ) + ").containsInvisibleElements()) return true;" );
				}
			}
		}
		line( "return false;" );
		eblock();
	}

	private void writeLoadedArtifactList( final ModelElement mof )
	{
		line( "mdfInternalAddLoadedArtifactList(" + vname( mof ) + ", ret);" );
	}

	private void writeLoadedArtifact( final ModelElement mof )
	{
		line( "mdfInternalAddLoadedArtifact(" + vname( mof ) + ", ret);" );
	}

	/**
	 * True when one end has upper bound 1 and the other is a set, in either direction.
	 */
	protected boolean isRefSetAssociation( final AssociationEnd one, final AssociationEnd other )
	{
		final boolean refset1 = ((upper( one ) == 1) && _jmi.isSet( other ));
		final boolean refset2 = ((upper( other ) == 1) && _jmi.isSet( one ));
		if( refset1 || refset2 )
			return true;

		return false;
	}

	/**
	 * True when both ends are multiple and exactly one is ordered. An ordered end against an
	 * unordered one gives true. Both ordered, both unordered, or any single end gives false.
	 */
	protected boolean isListSetAssociation( final AssociationEnd one, final AssociationEnd other )
	{
		final boolean both = (_jmi.isMultiple( one ) && _jmi.isMultiple( other ));
		final boolean list1 = (!isOrdered( other ) && isOrdered( one ) && both);
		final boolean list2 = (!isOrdered( one ) && isOrdered( other ) && both);
		if( list1 || list2 )
			return true;
		return false;
	}

	/**
	 * Fills the member sets from every class in notImpl(), then replaces both fields with
	 * unmodifiable views. It can therefore run only once per instance; a second call would add
	 * through the views and throw UnsupportedOperationException.
	 */
	private void collectMembers()
	{
		for( final MofClass mc : notImpl() ) {
			collectInstanceAttributes( mc );
			collectOtherEnds( mc );
		}
		instanceAttributes = Collections.unmodifiableSet( instanceAttributes );
		instanceOtherEnds = Collections.unmodifiableSet( instanceOtherEnds );
	}

	private void collectInstanceAttributes( final MofClass mc )
	{
		// Keeps attributes that are instance-level, not derived and not tagged INTERNAL. Only
		// attributes declared directly in mc are seen.
		for( final Object po : mc.getContents() ) {
			if( !(po instanceof Attribute) )
				continue;
			final Attribute attribute = (Attribute) po;
			if( attribute.isDerived() || (ScopeKindEnum.INSTANCE_LEVEL != attribute.getScope()) || _generator.hasTag( attribute, MDFTag.INTERNAL ) )
				continue;
			instanceAttributes.add( attribute );
		}
	}

	private void collectOtherEnds( final MofClass mc )
	{
		// Stores the opposite of each end listed for the class, which is the end whose values this
		// object holds.
		for( final TypedElement cte : _jmi.elementsByType( mc ) ) {
			if( !(cte instanceof AssociationEnd) )
				continue;
			final AssociationEnd other = _jmi.oppositeEnd( (AssociationEnd) cte );
			instanceOtherEnds.add( other );
		}
	}

	/**
	 * True when one end is a list and the other has upper bound 1.
	 */
	protected boolean isRefListAssociation( final AssociationEnd one, final AssociationEnd other )
	{
		final boolean reflist1 = (_jmi.isList( one ) && (upper( other ) == 1));
		final boolean reflist2 = (_jmi.isList( other ) && (upper( one ) == 1));
		if( reflist1 || reflist2 )
			return true;
		return false;
	}

	private void collectReuseAssociationEnds()
	{
		// Builds its own list from collectAllAssociationEnds, because allAssociationEnds is not
		// assigned yet when this runs.
		final List list = collectAllAssociationEnds();
		_thisReuseAsssociationEnds = new ArrayList<AssociationEnd>();
		for( final Iterator iter = list.iterator(); iter.hasNext(); ) {
			final AssociationEnd element = (AssociationEnd) iter.next();
			if( element.getAggregation() == AggregationKindEnum.COMPOSITE ) {
				_thisReuseAsssociationEnds.add( element );
			}
		}
	}

	/**
	 * For each class in notImpl(), emits the model-root flag, public operations and interface
	 * members, and offers each association end to all four association generators. Every end is
	 * recorded in implementedEnds, which then drives mdfMorphRelatedObjectToInstance.
	 */
	private void generateNotImplStructure() throws IOException {
		final List<AssociationEnd> implementedEnds = new ArrayList<AssociationEnd>();// association ends that we already have
		// implemented

		for( final MofClass mc : notImpl() ) {
			writeModelRootFlag( mc );

			generateOperations( mc );
			line( "// implementing: " + _jmi.type( mc ) + " (generated by " + getClass().getSimpleName() + "#generateNotImplStructure)" );
			genImplInterface.generate( mc );

			for( final TypedElement cte : _jmi.elementsByType( mc ) ) {
				if( !(cte instanceof AssociationEnd) )
					continue;
				final AssociationEnd ae = (AssociationEnd) cte;
				implementedEnds.add( ae );
				final MofContainer container = ((Association) ae.getContainer()).getMofContainerOfExcluded();

				final AssociationEnd other = _jmi.oppositeEnd( ae );

				genRefList.generateAssociationEnd( ae, other );
				genSetSet.generateAssociationEnd( ae, other );
				genRefRef.generateAssociationEnd( ae, other );
				genListSet.generateAssociationEnd( ae, other );
				if( _jmi.isGenerateContainerSupport() ) {
					// Ends tagged as reuse-unit boundary or core aggregation also expose the
					// opposite collection as the reuse unit's boundary or core.
					if( _generator.hasTag( ae, MDFTag.RU_BOUNDARY_AGGREGATION ) ) {
						override();
						line( "public Collection<" + MDFReuseUnit.class.getCanonicalName() + "> mdfGetBoundaryOfReuseUnits()" );
						sblock();
						line( "return " + _jmi.getter( _jmi.genName( other ) ) + ";" );
						eblock();
					}
					if( _generator.hasTag( ae, MDFTag.RU_CORE_AGGREGATION ) ) {
						override();
						line( "public Collection<" + MDFReuseUnit.class.getCanonicalName() + "> mdfGetCoreOfReuseUnits()" );
						sblock();
						line( "return " + _jmi.getter( _jmi.genName( other ) ) + ";" );
						eblock();
					}
				}
			}
		}
		if( _jmi.isGenerateContainerSupport() ) {
			generateMorphRelatedObjects( implementedEnds );
		}
	}

	/**
	 * Writes mdfIsModelRoot() once, for the first class tagged with {@link MDFTag#MODEL_ROOT}.
	 * 
	 * @param mc
	 */
	private void writeModelRootFlag( final MofClass mc )
	{
		if( !modelRootWritten && _generator.hasTag( mc, MDFTag.MODEL_ROOT, true ) ) {
			modelRootWritten = true;
			line( "@Override" );
			line( "public boolean mdfIsModelRoot()" );
			sblock();
			line( "return true;" );
			eblock();
		}
	}

	private void writeContainerSupport()
	{
		// Writes updateMDFContainerOfRelatedObjects, mdfUpdateMDFContainerFor,
		// mdfPrepareElementBeforeLink and internalMorphReusedToRevisionBranch. compositeContainers
		// must already be computed.
		if( _jmi.isGenerateContainerSupport() ) {
			generateUpdateContainerOfRelatedObjects( compositeContainers );
			generateMdfUpdateMDFContainerFor( compositeContainers );
			writePrepareElementBeforeLink();
			generateMorphReusedToRevisionBranch();
		}
	}

	/**
	 * Creates a map with entries for each existing composite-composition association pointing to a reachable assoc end even
	 * when the the {@link MofClass} of the other end is not a direct descendant.
	 * 
	 * @return Unmodifiable map according to the method's description.
	 */
	private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> computeCompositeContainers()
	{
		final Collection possibleContainers = _generator.getClassToPossibleContainers().get( thisCls );
		final Map map = new HashMap();
		for( final AssociationEnd end : allAssociationEnds ) {
			if( end.getAggregation() != AggregationKindEnum.COMPOSITE )
				continue;
			final AssociationEnd other = _jmi.oppositeEnd( end );
			final Association association = (Association) end.getContainer();
			// An association excluded from one of this class's possible containers is logged and
			// left out of the map.
			if( (association.getMofContainerOfExcluded() != null) && possibleContainers.contains( association.getMofContainerOfExcluded() ) ) {
				Log.trace( "Avoiding updates on association from {0} over {1} - {2} to {3}", new Object[] { end.getType().getName(), end.getName(), other.getName(), other.getType().getName() } );
				continue;
			}
			final MofClass otherClass = (MofClass) other.getType();
			// Breadth-first search down the subtypes of the part class: the first class whose
			// possible containers overlap this class's possible containers wins. For example, if
			// part type P has no overlap but its subtype Q shares container C, the entry is ([C],
			// Q). The visited set stops revisits.
			final Set visited = new HashSet();
			final LinkedList queue = new LinkedList();
			queue.add( otherClass );
			while( queue.size() > 0 ) {
				final MofClass queued = (MofClass) queue.removeFirst();
				if( !visited.add( queued ) )
					continue; // Class already visised
				final Collection otherContainer = _generator.getClassToPossibleContainers().get( queued );
				final List matchingContainer = new ArrayList( otherContainer.size() );
				for( final Iterator i2 = otherContainer.iterator(); i2.hasNext(); ) {
					final MofContainer candidate = (MofContainer) i2.next();
					if( possibleContainers.contains( candidate ) ) {
						matchingContainer.add( candidate );
					}
				}
				if( matchingContainer.size() > 0 ) {
					map.put( end, new Pair( matchingContainer, queued ) );
					break; // ActualClass found
				}
				queue.addAll( queued.getSubtypes() );
			}
			// With no overlap anywhere, the entry holds an empty list and the end's own type.
			if( (end.getAggregation() == AggregationKindEnum.COMPOSITE) && !map.containsKey( end ) ) {
				map.put( end, new Pair( Collections.emptyList(), (MofClass) end.getType() ) );
			}
		}
		return Collections.unmodifiableMap( map );
	}

	/**
	 * Collect all association ends of this class and its supertypes.
	 */
	private List<AssociationEnd> collectAllAssociationEnds()
	{
		// Uses GenMM.getAllSupertypes and then adds thisCls itself. The set's iteration order
		// decides the order of the returned list.
		final List elements = new ArrayList<AssociationEnd>();
		final Set supertypes = new HashSet();
		GenMM.getAllSupertypes( thisCls, supertypes );
		supertypes.add( thisCls );
		for( final Iterator s = supertypes.iterator(); s.hasNext(); ) {
			final MofClass mc = (MofClass) s.next();
			final Collection typedElements = mc.getTypedElements();
			for( final Iterator e = typedElements.iterator(); e.hasNext(); ) {
				final Object me = e.next();
				if( me instanceof AssociationEnd ) {
					elements.add( (AssociationEnd) me );
				}
			}
		}
		return Collections.unmodifiableList( elements );
	}

	/**
	 * Emits mdfPrepareElementBeforeLink, which decides per role whether an element about to be
	 * linked is returned unchanged or passed through internalPrepareElementBeforeLink. Non-MDF
	 * objects are always returned unchanged. Without composite ends the method only returns
	 * element.
	 */
	private void writePrepareElementBeforeLink()
	{
		line( "public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName)" );
		sblock();
		sif( "!(element instanceof " + MDFObject.class.getCanonicalName() + ")" );
		line( "return element;" );
		eif();
		if( _thisReuseAsssociationEnds.size() > 0 ) {
			line( "Object result = null;" );
			// One case per composite end, labelled with the opposite end's collection id.
			line( "switch(roleId)" );
			sblock();
			final Collection possibleContainers = _generator.getClassToPossibleContainers().get( thisCls );
			for( final AssociationEnd end : _thisReuseAsssociationEnds ) {
				final AssociationEnd other = _jmi.oppositeEnd( end );
				line( "// relation from " + end.getType().getName() + " over " + end.getName() + " - " + other.getName() + " to " + other.getType().getName() );
				line( "case " + _jmi.genCollectionId( other ) + ":" );
				sblock();
				// Subtypes of the part type flagged isAttribute are removed from subTypes.
				// Concrete ones get a check that returns the element unchanged when its interface
				// class matches exactly.
				final Set subTypes = getAllSubTypes( (MofClass) other.getType(), null );
				line( MDFObjectImpl.class.getCanonicalName() + " mdfObject = (" + MDFObjectImpl.class.getCanonicalName() + ") element;" );
				for( final Iterator i = subTypes.iterator(); i.hasNext(); ) {
					final MofClass mc = (MofClass) i.next();
					if( mc.isAttribute() ) {
						i.remove();
						if( !mc.isAbstract() ) {
							line( "// skip types with flag \"isAttribute\"" );
							sif( "mdfObject != null && " + _jmi.getFullQualifiedInterfaceName( mc ) + ".class.equals(mdfObject.mdfGetInterfaceClass())" );
							line( "result = mdfObject;" );
							line( "break;" );
							eif();
						}
					}
				}
				// Without container knowledge for this object's container, the case breaks with
				// result null, and the element is returned unchanged.
				sif( "mdfGetMDFContainer() != null && mdfGetMDFContainer().mdfGetContainerType() != null && mdfGetMDFContainer().mdfGetContainerType().mdfGetContainerKnowledge() != null" );
				// For each possible container that forces non-version objects, concrete part
				// subtypes contained in it, other than the root's subtypes, are also returned
				// unchanged when this object's container knowledge has that container's name. The
				// name check opens once per container, at the first matching type. written keeps a
				// type from being checked twice per container.
				for( final MofContainer container : (Collection<MofContainer>) possibleContainers ) {
					if( !isContainerForcingNonVersionObjects( container ) )
						continue;
					final List containedElements = container.getMofContainedElement();
					final Set rootSubTypes = getAllSubTypes( container.getMofContainerRoot(), null );
					// the container check is opened once, before the first skipped type
					boolean first = true;
					final Set written = new vellavex.utilities.collections.HashSet();
					for( final MofContainerElement element : (List<MofContainerElement>) containedElements ) {
						if( element instanceof MofClass && !rootSubTypes.contains( element ) ) {
							final Set elementSubTypes = getAllSubTypes( (MofClass) element, new ContainedClassFilter( container ) );
							elementSubTypes.removeAll( rootSubTypes );
							for( final MofClass mc : (Set<MofClass>) elementSubTypes ) {
								if( subTypes.contains( mc ) && written.add( mc ) && !mc.isAbstract() ) {
									if( first ) {
										line( "// skip types contained as non-version-object in " + container.getName() );
										sif( "\"" + container.getName() + "\".equals(mdfGetMDFContainer().mdfGetContainerType().mdfGetContainerKnowledge().mdfGetMofName())" );
										first = false;
									}
									sif( "mdfObject != null && " + _jmi.getFullQualifiedInterfaceName( mc ) + ".class.equals(mdfObject.mdfGetInterfaceClass())" );
									line( "result = mdfObject;" );
									line( "break;" );
									eif();
								}
							}
						}
					}
					if( !first ) {
						eif();
					}
				}
				// All other elements of this role go through internalPrepareElementBeforeLink. The
				// break inside the if leaves the switch.
				line( "result = internalPrepareElementBeforeLink(mdfObject);" );
				line( "break;" );
				eif();
				line( "break;" );
				eblock();
			}
			eblock();
			sif( "result != null" );
			line( "return result;" );
			eif();
		}
		line( "return element;" );
		eblock();
	}

  protected boolean isContainerForcingNonVersionObjects( MofContainer resource )
  {
    // Reads the FORCE_CONTAINED_TO_NON_VERSION_OBJECT tag of the container.
    return _generator.hasTag( resource, MDFTag.FORCE_CONTAINED_TO_NON_VERSION_OBJECT );
  }
  
  /**
   * Breadth-first walk up the supertypes. mc is always in the result, whatever the filter says. A
   * rejected supertype is neither added nor expanded, so its own supertypes appear only if reached
   * another way; A extends B extends C with B rejected gives {A}.
   */
  @Override
  protected Set<MofClass> getAllSuperTypes( MofClass mc, ITypesFilter filter )
  {
    Set<MofClass> allTypes = new HashSet<MofClass>();
    allTypes.add( mc );
    LinkedList<MofClass> typesToAnalize = new LinkedList<MofClass>();
    typesToAnalize.addAll( mc.getSupertypes() );
    while( typesToAnalize.size() > 0 )
    {
      MofClass currentType = typesToAnalize.removeFirst();
      if( (filter == null || filter.shouldAddType( currentType )) && allTypes.add( currentType ) )
      {
        typesToAnalize.addAll( currentType.getSupertypes() );
      }
    }
    return allTypes;
  }

  /**
   * Emits internalMorphReusedToRevisionBranch. It passes each composite child field, collection or
   * single, to the matching morph helper with the revision incrementor and branch. With no
   * composite ends the body stays empty.
   */
  private void generateMorphReusedToRevisionBranch()
  {
    line( "protected void internalMorphReusedToRevisionBranch(" +
        "IRevisionIncrementor revisionIncrementor, String destinationBranch)" );
    sblock();

    if( _thisReuseAsssociationEnds.size() > 0 )
    {
      for( AssociationEnd association1 : _thisReuseAsssociationEnds )
      {
        AssociationEnd association2 = _jmi.oppositeEnd( association1 );
        line( "// relation from " + association1.getType().getName() + " over " + association1.getName() + " - " +
            association2.getName() + " to " + association2.getType().getName() );
        if( _jmi.isMulti( association2 ) )
        {
          line( "internalMorphCollectionToRevisionBranch(" + vname( association2 )
              + ", revisionIncrementor, destinationBranch);" );
        }
        else
        {
          line( "internalMorphSingleElementToRevisionBranch(" + vname( association2 )
              + ", revisionIncrementor, destinationBranch);" );
        }
      }
    }

    eblock();
  }

  /**
   * Emits mdfUpdateMDFContainerFor with a switch on roleId. Every composite end in
   * compositeContainers is offered to all four association generators for its case.
   * thisContainerName is declared before the switch, and also when the map is empty.
   */
  private void generateMdfUpdateMDFContainerFor( Map<AssociationEnd,Pair<List<MofContainer>,MofClass>> containersForAssociations )
  {
    line( "public void mdfUpdateMDFContainerFor(int roleId, "
        + MDFObject.class.getCanonicalName() + " mdfObject, "
        + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)" );
    sblock();
    line( "String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();" );
    if( containersForAssociations.size() > 0 )
    {
      line( "switch(roleId)" );
      sblock();
      for( AssociationEnd association1 : containersForAssociations.keySet() )
      {
        AssociationEnd association2 = _jmi.oppositeEnd( association1 );
        Pair<List<MofContainer>,MofClass> containers = containersForAssociations.get( association1 );
        genRefList.generateCaseUpdateMDFContainerFor( association1, association2, containers );
        genSetSet.generateCaseUpdateMDFContainerFor( association1, association2, containers );
        genRefRef.generateCaseUpdateMDFContainerFor( association1, association2, containers );
        genListSet.generateCaseUpdateMDFContainerFor( association1, association2, containers );
      }
      eblock();
    }
    eblock();
  }

  private void generateMorphRelatedObjects( List<AssociationEnd> thisAssociationEnds )
  {
    // mdfMorphRelatedObjectToInstance is opened at the first composite end and closed only if it
    // was opened, so a class without composite ends gets no such method.
    boolean firstCase = true;

    for( AssociationEnd association1 : thisAssociationEnds )
    {
      AssociationEnd association2 = _jmi.oppositeEnd( association1 );
      if( isComposite( association1 ) )
      {
        if( firstCase )
        {
          line( "protected void mdfMorphRelatedObjectToInstance()" );
          sblock();
          firstCase = false;
        }

        genRefList.generateMorphRelated( association1, association2 );
        genSetSet.generateMorphRelated( association1, association2 );
        genRefRef.generateMorphRelated( association1, association2 );
        genListSet.generateMorphRelated( association1, association2 );
      }
    }

    if( !firstCase )
    {
      if( _jmi.isImplHierarchieEnabled() && extendedClass( thisCls ) != null )
      {
        line( "super.mdfMorphRelatedObjectToInstance();" );
      }
      eblock();
    }
  }

  /**
   * Emits updateMDFContainerOfRelatedObjects. Unlike mdfUpdateMDFContainerFor it has no switch and
   * handles every composite end in turn.
   */
  private void generateUpdateContainerOfRelatedObjects( Map<AssociationEnd,Pair<List<MofContainer>,MofClass>> containerForAssociations )
  {
    line( "public void updateMDFContainerOfRelatedObjects("
        + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)" );
    sblock();
    line( "String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();" );
    for( AssociationEnd association1 : containerForAssociations.keySet() )
    {
      AssociationEnd association2 = _jmi.oppositeEnd( association1 );
      Pair<List<MofContainer>,MofClass> containers = containerForAssociations.get( association1 );
      genRefList.generateUpdateMDFContainerOfRelatedObjects( association1, association2, containers );
      genSetSet.generateUpdateMDFContainerOfRelatedObjects( association1, association2, containers );
      genRefRef.generateUpdateMDFContainerOfRelatedObjects( association1, association2, containers );
      genListSet.generateUpdateMDFContainerOfRelatedObjects( association1, association2, containers );
    }
    eblock();
  }

  protected HashSet<MofClass> notImpl()
  {
    // The classes whose features this generated class writes itself, computed from thisCls and the
    // class it extends. Some callers change the returned set: generateElementSetAt removes
    // thisCls, and generateMDFGetAttributes adds it.
    return utilNotImpl( thisCls, extendedClass( thisCls ) );
  }

  /**
   * The superclass is the generated class of the extended MOF class, or its behavior-hook class
   * when the simpleBehaviorHook.generate property is exactly "true". Without an extended class it
   * is the file base class for MofFile classes, and the object base class otherwise. The
   * implements list holds the interface, helper types that need generating, and one reuse-unit
   * interface per matching tag.
   */
  private void generateClassDeclaration()
  {
    generatePackageAndImports();
    StringBuffer sb = new StringBuffer();
    sb.append( "public " );
    if( thisCls.isAbstract() )
    {
      sb.append( "abstract " );
    }
    sb.append( "class " );
    sb.append( _jmi.nameOfClass( getName( thisCls ) ) );
    sb.append( " extends " );
    MofClass extenedClass = extendedClass( thisCls );
    if( extenedClass == null )
    {
      if( extendsFileImpl )
      {
        sb.append( MDFFileImpl2.class.getCanonicalName() );
      }
      else
      {
        sb.append( MDFObjectImpl.class.getCanonicalName() );
      }
    }
    else
    {
      if( "true".equals( _generator.getProperty( "simpleBehaviorHook.generate" ) ) )
      {
        sb.append( _jmi.getPackageOfBehaviorHookClass( extenedClass, true ) ).append( "." ).append(
            _jmi.getNameOfBehaviorHookClass( extenedClass, true ) );
      }
      else
      {
        sb.append( _jmi.javaClassPackage( extenedClass.getContainer() ) + "." + _jmi.nameOfClass( getName( extenedClass ) ) );
      }
    }
    sb.append( " implements " );
    sb.append( type( thisCls ) );
    for( MofClass mc : notImpl() )
    {
      if( getGenerator().needGenerateHelper( mc ) )
      {
        sb.append( ", " );
        sb.append( _jmi.implType( mc ) );
      }
    }
    for( MDFTag tag : MDFObjectUtil.getMDFTags( thisCls ) )
    {
      switch( tag )
      {
        case REUSE_UNIT_CORE_INTEGRATION :
          sb.append( ", " + MDFReuseUnitCoreIntegration.class.getCanonicalName() );
          break;
        case REUSE_UNIT_BOUNDARY_INTEGRATION :
          sb.append( ", " + MDFReuseUnitBoundaryIntegration.class.getCanonicalName() );
          break;
        case REUSE_UNIT :
          sb.append( ", " + MDFReuseUnit.class.getCanonicalName() );
          break;
        case REUSE_UNIT_CORE_INTEGRATION_OWNER :
          sb.append( ", " + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName() );
          break;
        case REUSE_UNIT_BOUNDARY_INTEGRATION_OWNER :
          sb.append( ", " + MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName() );
          break;
        default :
          break;
      }
    }

    line( sb );
  }

  private void generatePackageAndImports()
  {
    StringBuffer sb = new StringBuffer();

    sb.append( "package " );
    sb.append( _jmi.javaClassPackage( container( thisCls ) ) );
    sb.append( ";" );
    line( sb );
    // java.util.* lets generated bodies use collection types unqualified, such as EnumSet in the
    // lock checks, Collection in the reuse-unit getters and Set and HashSet in the reuse checks.
    line( "import java.lang.reflect.Method;" );
    line( "import java.util.*;" );
    println();
  }

  /**
   * Plain collection getter that returns the field after checkExists, without the null handling of
   * generateGetter.
   */
  protected void generateGetterOrg( AssociationEnd association )
  {
    line( "// colType getter" );
    line( "public final " + colType( association ) + " " + _jmi.getter( _jmi.genName( association ) ) );
    sblock();
    line( "checkExists();" );
    line( "return " + vname( association ) + ";" );
    eblock();
  }

  /**
   * Emits an add method for proxies, and the collection getter. When the field is null, the getter
   * returns a new MDFRestrictedFeatureListWrapper built with this end's collection id and
   * constant. If the opposite end is navigable, the opposite's id and its interface constant are
   * added; otherwise the field is returned.
   */
  protected void generateGetter( AssociationEnd association )
  {
    line( "// colType getter changed by Mk 20030807" );
    line( "// generated in: GenMMImplObject#generateGetter(AssociationEnd)" );

    line( "public final void add" + NameUtil.uname( _jmi.genName( association ) ) + "(" + Constants.ABSTRACT_MDFOBJECT_PROXY
        + " mdfObjectProxy)" );
    sblock();
    line( _jmi.getter( _jmi.genName( association ) ) + ".add(mdfObjectProxy);" );
    eblock();

    line( "public final " + colType( association ) + " " + _jmi.getter( _jmi.genName( association ) ) );
    sblock();
    line( "checkExists();" );
    sif( vname( association ) + "== null" );
    {
      _jmi.genName( association );
      AssociationEnd correspondingEnd = _jmi.oppositeEnd( association );
      // The TYPE_OF and composite flags come from the opposite end, while uniqueness comes from
      // this end.
      boolean isTypeOf = isTypeOf( correspondingEnd );
      sline( "return new " + MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( this, " + isTypeOf + ", " );
      if( correspondingEnd.isNavigable() )
      {
        _jmi.genName( correspondingEnd );
        String correspondingId = _jmi.genCollectionId( correspondingEnd );
        String correspondingInterface = _jmi.getPackagePath( association.getType().getContainer() ) + "."
            + _jmi.getInterfacesPrefix()
            + association.getType().getName()
            + _jmi.getInterfacesSuffix();
        println( _jmi.genCollectionId( association ) + ", "
            + NameUtil.getConstantName( _jmi.getName( association ) ) + ", "
            + correspondingId + ", " + correspondingInterface + "."
            + NameUtil.getConstantName( _jmi.getName( correspondingEnd ) ) + ", "
            + isUnique( association ) + ", "
            + isComposite( correspondingEnd ) + ");" );
      }
      else
      {
        println( _jmi.genCollectionId( association ) + ", "
            + NameUtil.getConstantName( _jmi.getName( association ) ) + ", "
            + isUnique( association ) + ", "
            + isComposite( correspondingEnd ) + ");" );
      }
      pelse();
      line( "return " + vname( association ) + ";" );
      eif();
    }
    eblock();
  }

  /**
   * Declares the relation field initialised to null. The trailing comment names the getter of the
   * opposite end.
   */
  protected void generateVariables( AssociationEnd association1, AssociationEnd association2 )
  {
    String id = _jmi.genCollectionId( association2 );
    String name = _jmi.genName( association2 );

    line( "// collID=" + id + " name=" + name );

    sline( "protected " + colType( association2 ) + " " + vname( association2 ) +
        " = null; // will be generated in get" + _jmi.getter( _jmi.genName( association2 ) ) + " (3)" );
  }

  /**
   * Emits the single-valued getter. A non-null value is returned only when the end is composite,
   * TYPE_OF, or passes isInScopeOrBoundary. Proxies are resolved through handleProxy and stored,
   * or give null when unresolved. With authority checks, the value is returned only when both the
   * feature and the object allow reading. Every other path ends in return null.
   */
  protected void generateRefGetter( AssociationEnd association )
  {
    line( "// generated by: GenMMImplObject#generateRefGetter(AssociationEnd)" );
    line( "// scalarOrDualType getter" );
    line( "public final " + scalarOrDualType( association ) + " " + _jmi.getter( _jmi.genName( association ) ) );
    sblock();

    line( "checkExists();" );

    AssociationEnd correspondingEnd = _jmi.oppositeEnd( association );

    String correspondingInterface = null;
    String constantName = null;
    // With a navigable opposite end, handleProxy gets the opposite interface's constant. Otherwise
    // correspondingInterface stays null, and the emitted call gets the literal null.
    if( correspondingEnd.isNavigable() )
    {
      _jmi.genName( correspondingEnd );
      correspondingInterface = _jmi.getPackagePath( association.getType().getContainer() ) + "."
          + _jmi.getInterfacesPrefix() + association.getType().getName()
          + _jmi.getInterfacesSuffix();
      constantName = NameUtil.getConstantName( _jmi.getName( association ) );
      correspondingInterface = correspondingInterface + "." +
          NameUtil.getConstantName( _jmi.getName( correspondingEnd ) );
    }
    else
    {
      constantName = NameUtil.getConstantName( _jmi.getName( association ) );
    }

    if( isComposite( association ) || _generator.hasTag( association, MDFTag.TYPE_OF ) )
    {
      sif( vname( association ) + " != null" );
    }
    else
    {
      sif( vname( association ) + " != null && " + "isInScopeOrBoundary(" + vname( association ) + ")" );
    }

    if( _jmi.isGenerateContainerSupport() )
    {
      sif( vname( association ) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY );
      {
        line( MDFObject.class.getCanonicalName() + " mdfObject = handleProxy(" + vname( association ) + "," + constantName + "," + correspondingInterface
            + ");" );
        sif( "mdfObject != null" );
        {
          line( vname( association ) + "= mdfObject;" );
        }
        pelse();
        {
          line( "return null;" );
        }
        eif();
      }
      eif();
    }

    if( _jmi.isAuthorityCheck() )
    {
      sif( "hasReadAccess(" + NameUtil.getConstantName( _jmi.getName( association ) ) + ") && (("
          + scalarOrDualType( association ) + ") " + vname( association ) + ").hasReadAccess()" );
      {
        line( "return (" + scalarOrDualType( association ) + ")" + vname( association ) + ";" );
      }
      eif();
    }
    else
    {
      line( "return (" + scalarOrDualType( association ) + ")" + vname( association ) + ";" );
    }
    eif();

    line( "return null;" );
    eblock();
  }

  /**
   * Internal getter variant: proxies are returned unresolved. With authority checks a readable
   * value is returned and anything else gives null. Without them the raw field is returned.
   */
  protected void generateRefGetterWithProxys( AssociationEnd association )
  {
    line( "// generated by: GenMMImplObject#generateRefGetter(AssociationEnd)" );
    line( "// scalarOrDualType getter" );
    line( "public final Object " + _jmi.getterInternal( _jmi.genName( association ) ) );
    sblock();

    line( "checkExists();" );

    if( _jmi.isGenerateContainerSupport() )
    {
      sif( vname( association ) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY );
      {
        line( "return " + vname( association ) + ";" );
      }
      eif();
    }

    if( _jmi.isAuthorityCheck() )
    {
      sif( vname( association ) + " != null && hasReadAccess(" + NameUtil.getConstantName( _jmi.getName( association ) )
          + ") && (("
          + scalarOrDualType( association ) + ") " + vname( association ) + ").hasReadAccess()" );
      {
        line( "return (" + scalarOrDualType( association ) + ")" + vname( association ) + ";" );
      }
      eif();
      line( "return null;" );
    }
    else
    {
      line( "return (" + scalarOrDualType( association ) + ")" + vname( association ) + ";" );
    }

    eblock();
  }

  /**
   * Emits canBeElementAdded with one validation case per multi-valued collection this object
   * holds. List-set relations go to the list-set generator; derived associations get no case.
   * Attribute ids are de-duplicated because put returns null only on the first insert of an id.
   */
  private void generateCanBeElementAdded()
  {
    line( "//generated by GenMMImplObject#canBeElementAdded()" );
    line( "public void canBeElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, "
        + "int collectionId, Object newElement, int index, boolean checkUpperBound )" );
    sblock();
    line( MDFOutermostPackage.class.getCanonicalName() + " outermostPackageFromNewElement;" );
    Map<String, ModelElement> attributeCaseIds = new HashMap<String, ModelElement>();

    line( "switch( collectionId )" );
    sblock();


    for( MofClass mClass : notImpl() )
    {
      for( Object e : _jmi.elementsByType( mClass ) )
      {
        if( e instanceof AssociationEnd )
        {
          AssociationEnd association1 = (AssociationEnd) e;
          AssociationEnd association2 = _jmi.oppositeEnd( association1 );
          if( !((Association) association1.getContainer()).isDerived() )
          {
            if( isListSetAssociation( association1, association2 ) )
            {
              genListSet.canBeElementAddedCase( association1, association2 );
            }
            else if( _jmi.isMultiple( association2 ) )
            {
              canBeElementAddedCase( association1, association2 );
            }
          }
        }
      }
      for( Object element : thisCls.getContents() )
      {
        if( element instanceof Attribute )
        {
          Attribute attribute = (Attribute) element;
          if( _jmi.isMultiple( attribute ) && attributeCaseIds.put( _jmi.genCollectionId( attribute ), attribute ) == null )
          {
            generateElementAddedObjectCase( attribute );
          }
        }
      }
    }

    line( "default: super.canBeElementAdded( list, collectionId, newElement, index, checkUpperBound );" );
    eblock();

    eblock();
  }

  /**
   * Emits canBeElementRemoved. Both kinds of case run checkIncomingObjectList with inserted false,
   * so generateSpecialChecksForTaggedAssociations emits nothing for removals.
   */
  private void generateCanBeElementRemoved()
  {
    line( "public void canBeElementRemoved(" + MDFListImpl.class.getCanonicalName() + " list, "
        + "int collectionId, Object newElement, int index)" );
    sblock();
    line( "switch( collectionId )" );
    sblock();

    for( MofClass mClass : notImpl() )
    {
      for( Object e : _jmi.elementsByType( mClass ) )
      {
        if( e instanceof AssociationEnd )
        {
          AssociationEnd association1 = (AssociationEnd) e;
          AssociationEnd association2 = _jmi.oppositeEnd( association1 );
          if( !((Association) association1.getContainer()).isDerived() )
          {
            if( isListSetAssociation( association1, association2 ) )
            {
              line( "case " + _jmi.genCollectionId( association2 ) + ":" );
              checkIncomingObjectList( association1, association2, false );
              line( "break;" );
            }
            else if( _jmi.isMultiple( association2 ) )
            {
              line( "case " + _jmi.genCollectionId( association2 ) + ":" );
              checkIncomingObjectList( association1, association2, false );
              line( "break;" );
            }
          }
        }
      }
    }

    line( "default: super.canBeElementRemoved(list, collectionId, newElement, index);" );
    eblock();
    eblock();
  }

  protected void checkIncomingObjectList( AssociationEnd association1, AssociationEnd association2, boolean inserted )
  {
    line( "// generated in GenMMImplObject#checkIncomingObjectList(AssociationEnd, AssociationEnd)" );
    // The emitted checks run only when newElement is an MDFObjectImpl, and only with container
    // support. The nearest-common-parent call puts the composite side first: a composite this end
    // gives (this, newElement, true), a composite opposite gives (newElement, this, true), and
    // neither gives (this, newElement, false).
    sif( "newElement instanceof " + MDFObjectImpl.class.getCanonicalName() );
    if( _jmi.isGenerateContainerSupport() )
    {
      if( _generator.hasTag( association1, MDFTag.TYPE_OF ) )
      {
        line( "((" + _jmi.implType( association2.getType() ) + ")newElement).evaluateTypeChangeOn" + NameUtil.uname(
            _jmi.genName( association1 ) ) + "(this);" );
      }
      if( isComposite( association1 ) )
      {
        line( "checkForReuseInHierarchy((" + MDFObject.class.getCanonicalName() + ")newElement);" );
      }
      generateSpecialChecksForTaggedAssociations( association1, association2, inserted );

      if( isComposite( association1 ) )
      {
        line( "checkNearestCommonParentForCheckout(this,((" + MDFObject.class.getCanonicalName() + ")newElement),true," + _generator.hasTag( association2, MDFTag.TYPE_OF ) + ");" );
      }
      else if( isComposite( association2 ) )
      {
        line( "checkNearestCommonParentForCheckout(((" + MDFObject.class.getCanonicalName() + ")newElement),this,true," + _generator.hasTag(
            association2, MDFTag.TYPE_OF ) + ");" );
      }
      else
      {
        line( "checkNearestCommonParentForCheckout(this,((" + MDFObject.class.getCanonicalName() + ")newElement),false," + _generator.hasTag(
            association2, MDFTag.TYPE_OF ) + ");" );
      }
    }
    eif();
  }

    /**
     * Only class-typed or set attributes get a case. Class-typed values must share this object's
     * outermost package; set values must not be present already.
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
     * Emits the checks in this order: upper bound, null, proxy short-cut, incoming-object checks,
     * outermost package (non-DataType only), duplicate, move between composite roles, double
     * ownership, and type. A proxy breaks out before any later check.
     */
    protected void canBeElementAddedCase(AssociationEnd ae, AssociationEnd oae) {
        _jmi.implType(oae.getType());
        line();
        _jmi.genName(oae);
        line("case " + _jmi.genCollectionId(oae) + ":");
        upperBoundsControl(oae);
        nullPointerExceptionControl("newElement");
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
            // For example, an element currently held under role "a" and added under role "b"
            // throws ClosureViolationException. An element with no composite role passes.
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
     * Generates the checks whether the new object and the old object of a setter
     * may be changed.
     */
    protected void checkIncomingObjectSetter(AssociationEnd ae, AssociationEnd oae, String oldObject, boolean checkAllowed) {
        boolean typeof = false;
        // Uses the same argument order as checkIncomingObjectList for the nearest-common-parent
        // call, with __arg as the incoming object.
        if (_jmi.isGenerateContainerSupport()) {
            typeof = _generator.hasTag(ae, MDFTag.TYPE_OF);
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
            // For TYPE_OF ends with reusable container support, a new object that is not checked
            // out is refused.
            if (_jmi.isGenerateContainerSupport() && typeof) {
                sif("repository.hasReusableContainerSupport() && __arg != null && !((" + MDFObject.class.getCanonicalName() + ")__arg).mdfIsCheckedOut()");
                line("throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change.\", (" + MDFObject.class.getCanonicalName() + ")__arg);");
                eif();
            }
            final String oaeType = _jmi.getFullQualifiedInterfaceName((MofClass) oae.getType());
            final String oaeConstName = oaeType + "." + NameUtil.getConstantName(_jmi.getName(ae));
            // When the detected locks include the target, the target must allow changes through
            // this relation's constant, or GIllegalOppositeObjectAccessException is thrown.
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
            // The old object gets the same lock check, only when it is present.
            sif(oldObject + "!= null");
            line("EnumSet<" + MDFAccessUtility.Lock.class.getCanonicalName() + "> locks = " + MDFAccessUtility.class.getCanonicalName() + ".detectAllNecessaryLocks(this, (" + MDF_OBJECT + ")" + oldObject + "," + _jmi.getRelationInfoFullyQualified(ae, oae) + ");");
            sif("locks.contains(" + MDFAccessUtility.Lock.class.getCanonicalName() + ".TARGET) && !((" + MDF_OBJECT + ")" + oldObject + ").refIsAllowedToChange(" + oaeConstName + ")");
            line("throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change.\", (" + MDFObject.class.getCanonicalName() + ") __arg);");
            eif();
            eif();
        }
    }

    /**
     * Emits elementAdded with one case per collection id across relations and multi-valued
     * attributes. handledCollectionIds keeps ids unique, and later duplicates get only a comment.
     * Derived associations are skipped, and list-set relations go to the list-set generator.
     */
    private void generateElementAddedMethod() {
        line("public void elementAdded( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object newElement )");
        sblock();
        line("switch( collectionId )");
        sblock();

        Map handledCollectionIds = new HashMap();

        for (Iterator ceit = notImpl().iterator(); ceit.hasNext(); ) {
            MofClass cls = (MofClass) ceit.next();

            Iterator conit = _jmi.elementsByType(cls).iterator();
            while (conit.hasNext()) {
                TypedElement me = (TypedElement) conit.next();

                if (me instanceof AssociationEnd) {
                    AssociationEnd ae = (AssociationEnd) me;
                    AssociationEnd oae = _jmi.oppositeEnd(ae);
                    Association association = (Association) ae.getContainer();
                    if (association.isDerived()) {
                        continue;
                    }

                    String cid = _jmi.genCollectionId(oae);
                    if (isListSetAssociation(ae, oae)) {
                        if (handledCollectionIds.get(cid) == null) {
                            handledCollectionIds.put(cid, oae);
                            genListSet.elementAddedCase(ae, oae);
                        } else {
                            line("// ignore elementAddedCase20 for " + cid);
                        }
                        continue;
                    }

                    if (_jmi.isMultiple(oae)) {

                        if (handledCollectionIds.get(cid) == null) {
                            handledCollectionIds.put(cid, oae);
                            elementAddedCase(ae, oae);
                        } else {
                            line("// ignore elementAddedCase21 for " + cid);
                        }
                    }
                }
            }

            // thisCls is walked again for every class in notImpl(). The handledCollectionIds check
            // is what keeps those repeats from producing duplicate attribute cases.
            Iterator conit2 = thisCls.getContents().iterator();
            while (conit2.hasNext()) {
                Object e = conit2.next();

                if (e instanceof Attribute) {
                    Attribute attribute = (Attribute) e;
                    if (_jmi.isMultiple(attribute)) {

                        String cid = _jmi.genCollectionId(attribute);
                        if (handledCollectionIds.get(cid) == null) {
                            handledCollectionIds.put(cid, attribute);
                            generateElementAddedAttributeCase(attribute);
                        } else {
                            line("// ignore elementAddedCase22 for " + cid);
                        }
                    }
                }
            }

        }

        line("default: super.elementAdded( list, collectionId, position, newElement );");
        eblock();
        eblock();
    }

    /**
     * Generates the elementAdded case for the opposite end of a non-list end.
     */
    private void elementAddedCase(AssociationEnd ae, AssociationEnd oae) {
        // No case is written when this end is a list.
        if (_jmi.isList(ae)) {
            return;
        }

        _jmi.genName(oae);
        line("case " + _jmi.genCollectionId(oae) + " : ");
        sblock();

        // Proxies break out before any bookkeeping.
        sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
        line("break;");
        eif();

        String ref = getRefName(oae);
        String endName = _jmi.genName(ae);
        String implType = _jmi.implType(oae.getType());

        line("// GenMMImplObject.elementAddedCase (1)");
        // Primitive and enumeration element types get no back reference to this object.
        if (oae.getType() instanceof PrimitiveType) {
            line("// ignore ref if end is a primitive: " + oae.getType().getName());
        } else if (oae.getType() instanceof EnumerationType) {
            line("// ignore ref if end is a enum: " + oae.getType().getName());
        } else {
            genRefThis(endName, "((" + implType + ")newElement)", isComposite(ae), ref);
        }
        // Set collections log undo, sync and change log without a position. List collections carry
        // the position and also update the scope flags at the end.
        if (_jmi.isSet(oae)) {
            sif("needUndo()");
            line("logItemAdd((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(oae)) + ",_addMethod, _removeMethod, newElement);");
            eif();

            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
                line("syncRelationAdd(this, \"" + getRefName(ae) + "\", \"" + ref + "\", (" + MDFObject.class.getCanonicalName() + ") newElement);");
                eif();

                // A new composite child has its container updated to follow this parent, and its
                // remembered last parent is dropped.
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

            boolean endIsTypeOf = _generator.hasTag(ae, MDFTag.TYPE_OF);
            boolean oppositeEndIsTypeOf = _generator.hasTag(oae, MDFTag.TYPE_OF);
            // The scope-flag call takes the composite flags (opposite first) and then the TYPE_OF
            // flags (opposite first).
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(oae) + "," + isComposite(ae) + "," + oppositeEndIsTypeOf + "," + endIsTypeOf + ");");
        }

        genStructuredSyncCheckRegistration(ae, oae, "newElement");

        eblock();

        line("break;");
    }

    private void generateElementSetAtCase(AssociationEnd ae, AssociationEnd oae) {
        // Asserts at generation time that this end is not a list and the opposite is. The case
        // links the added element to this object and unlinks the removed one, before undo logging,
        // sync, change log and event.
        assertGen("associaton end may not be a list: '" + ae.getName() + "' - other end: '" + oae.getName() + "'", !_jmi.isList(ae));
        assertGen("associaton end should be a list: '" + oae.getName() + "' - other end: '" + ae.getName() + "'", _jmi.isList(oae));

        _jmi.genName(oae);
        line("case " + _jmi.genCollectionId(oae) + ": ");
        sblock();

        String endName = _jmi.genName(ae);
        String implType = _jmi.implType(oae.getType());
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
        // Set attributes log and sync without positions, list attributes with them. Any other
        // multi-valued attribute gets an empty case that only breaks.
        _jmi.genName(attribute);
        line("case " + _jmi.genCollectionId(attribute) + " : ");
        sblock();
        line("// GenMMImplObject.elementAddedCase (3)");
        if (_jmi.isSet(attribute)) {
            sif("needUndo()");
            line("logItemAdd(list, _addMethod, _removeMethod, newElement);");
            eif();
            Enum attributeKind = getAttributeKind(attribute);
            if (_jmi.isGenerateContainerSupport()) {
                sif(" needContainerSync() ");
                line("syncAttributeAdd(this, \"" + getName(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", newElement);");
                eif();
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogAttributeAdd(this, \"" + name(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", newElement);");
            eif();
            generateModificationDocumentation(thisCls);
            sif(" needEvent() ");
            line("fireItemAdd(\"" + getName(attribute) + "\", newElement);");
            eif();
        } else if (_jmi.isList(attribute)) {
            sif("needUndo()");
            line("logItemAddAt(list, _addAtMethod, _removeAtMethod, newElement, position);");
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
        // Only list attributes are accepted. Unlike the relation case, the emitted undo call takes
        // no list argument.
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

    /**
     * Mirror of generateElementAddedMethod for removals, with the same de-duplication by
     * collection id.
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
                    if (!((Association) end.getContainer()).isDerived()) {
                        String collectionId = _jmi.genCollectionId(oppositeEnd);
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

    private void elementRemovedCase(AssociationEnd end, AssociationEnd oppositeEnd) {
        // A case is written only when this end is not ordered. The caller has already recorded the
        // id either way.
        if (!isOrdered(end)) {
            String opposite_get_name = _jmi.genName(oppositeEnd);
            String opposite_id = _jmi.genCollectionId(oppositeEnd);
            line("case " + opposite_id + " : ");
            sblock();
            String oppositeName = getRefName(oppositeEnd);
            String me_get_name = _jmi.genName(end);

            String changedTypeName = _jmi.implType(oppositeEnd.getType());
            line("// GenMMImplObject.elementRemovedCase (1)");
            // Proxies skip all bookkeeping inside this guard.
            sif("!(removedObject instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY + ")");
            if (oppositeEnd.getType() instanceof PrimitiveType) {
                line("// ignore unref if end is a primitive: " + oppositeEnd.getType().getName());
            } else if (oppositeEnd.getType() instanceof EnumerationType) {
                line("// ignore unref if end is a enum: " + oppositeEnd.getType().getName());
            } else {
                genUnrefThis(me_get_name,
                        "((" + changedTypeName + ")removedObject)", isComposite(end), oppositeName);
            }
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

                    // A removed composite child has its container updated with a null parent.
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

            boolean endIsTypeOf = _generator.hasTag(end, MDFTag.TYPE_OF);
            boolean oppositeEndIsTypeOf = _generator.hasTag(oppositeEnd, MDFTag.TYPE_OF);
            line("mdfInternalUpdateScopeFlagRemovedCase(removedObject," + isComposite(oppositeEnd) + "," + isComposite(end) + "," + oppositeEndIsTypeOf + "," + endIsTypeOf + ");");

            eif();
            eblock();
            // Written after the case block closes, so structured-sync registration runs for
            // proxies too.
            genStructuredSyncCheckRegistration(end, oppositeEnd, "removedObject");
            line("break;");

        }
    }

    /**
     * Mirror of generateElementAddedAttributeCase for removals.
     */
    private void elementRemovedCaseForAttribute(Attribute attr) {
        String attrName = _jmi.genName(attr);
        String id = _jmi.genCollectionId(attr);
        line("case " + id + " : ");
        sblock();
        line("// GenMMImplObject.elementRemovedCase (2)");
        if (_jmi.isSet(attr)) {
            sif("needUndo()");
            line("logItemRemove(list, _removeMethod, _addMethod, removedObject);");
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
            line("logItemRemoveAt(list, _removeAtMethod, _addAtMethod, removedObject, position);");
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
     * Emits the body of updateMDFContainerFor for a part whose parent changed. Only relations
     * whose opposite end is composite produce output. If the new parent has no container and this
     * object's container is the one being replaced, the object leaves a container it does not
     * root, and related objects follow. Otherwise it moves to the parent's container.
     */
    protected void genUpdateMDFContainerNonRoot(AssociationEnd me, AssociationEnd oppositeEnd) {
        boolean oppositeIsComposite = AggregationKindEnum.COMPOSITE == oppositeEnd.getAggregation();
        if (!_jmi.isGenerateContainerSupport()) {
            return;
        }
        if (!oppositeIsComposite) {
            return;
        }
        if (oppositeIsComposite) {
            line("// opposite end is composite");
            sif("(__arg == null || __arg.mdfGetMDFContainer() == null) && _mdfContainer == containerToBeReplaced");

            sif("_mdfContainer != null && _mdfContainer.mdfGetRoot() != this");

            line(MContainer.class.getCanonicalName() + "<?> currentContainer = _mdfContainer;");
            line("_mdfContainer.mdfRemoveContainedElement(this);");
            line("_mdfContainer = null;");
            line("updateMDFContainerOfRelatedObjects(currentContainer);");
            eif();
            pelse();
        } else {
            sblock();
        }
        // Classes flagged isAttribute always follow the parent's container.
        if (thisCls.isAttribute()) {
            line("// mof-class is marked as -isAttribute-");
            if (oppositeIsComposite) {
                generateSwitchToContainer();
            }
        } else {
            // For each possible container this class does not root, contained classes that are the
            // parent type or its subtypes give a branch. The branch applies when thisCls is among
            // their subtypes outside container roots, or the container forces non-version objects.
            // It switches to the parent's container when the parent's knowledge names that
            // container and the parent is of that class.
            Collection containers = _generator.getClassToPossibleContainers().get(thisCls);

            if (containers.size() != 0) {
                Collection rootContainers = _generator.getRootClassesToContainers().get(thisCls);
                line("// mof-class may contain in multiple containers");
                boolean containerCaseIf = true;
                for (Iterator itcs = containers.iterator(); itcs.hasNext();) {
                    MofContainer container = (MofContainer) itcs.next();
                    if (rootContainers.contains(container))
                        continue;
                    for (Iterator itels = container.getMofContainedElement().iterator(); itels.hasNext();) {
                        MofContainerElement el = (MofContainerElement) itels.next();
                        if (el instanceof MofClass) {
                            MofClass clsel = (MofClass) el;

                            if (isSubtypeOf(clsel, (MofClass) oppositeEnd.getType())) {
                                Set subclasses = getAllSubTypes(clsel, new NoContainerTypesFilter());

                                String elementJavaClass = _jmi.getPackagePath(clsel.getContainer()) + "." + _jmi.getInterfacesPrefix() + clsel.getName() + _jmi.getInterfacesSuffix();

                                if (subclasses.contains(thisCls) || isContainerForcingNonVersionObjects(container)) {

                                    // The first branch opens the guards and the name lookup, and
                                    // later ones chain as else-if. containerCaseIf stays true when
                                    // no branch was written.
                                    if (containerCaseIf) {
                                        generateNullContainerGuard();
                                        line("String mofContainerName = null;");
                                        sif("__arg.mdfGetMDFContainer() != null && __arg.mdfGetMDFContainer().mdfGetContainerKnowledge() != null");
                                        line("mofContainerName = __arg.mdfGetMDFContainer().mdfGetContainerKnowledge().mdfGetMofName();");
                                        eif();
                                        containerCaseIf = false;
                                        sif("\"" + container.getName() + "\".equals(mofContainerName) && __arg instanceof " + elementJavaClass);
                                        generateSwitchToContainer();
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
                if (!containerCaseIf && oppositeIsComposite) {
                    pelse();
                }

                // Fallback: a class that roots containers morphs to an instance when it may be a
                // root. Otherwise the object joins the parent's container.
                if (oppositeIsComposite) {
                    if (rootContainers.size() > 0) {
                        sif("mdfIsPossibleMDFContainerRoot()");
                        line("morphToInstanceIfNecessary(__arg);");
                        line("return;");
                        eif();
                    }
                    generateSwitchToContainer();

                    line("return;");
                }

                // Closes the else-if chain and the container guard left open by
                // generateNullContainerGuard.
                if (!containerCaseIf) {
                    eif();
                    eif();
                }
            } else if (oppositeIsComposite)

            {
                // A class without possible containers only follows the parent's container when it
                // has none, or when its container is being replaced.
                generateArgNullReturn();
                generateContainerSwitchGuard();
            }
        }
        eif();

    }

    /**
     * Leaves its if open. The caller must close it, as genUpdateMDFContainerNonRoot does with its
     * second eif.
     */
    private void generateNullContainerGuard() {
        generateArgNullReturn();
        sif("_mdfContainer == null || _mdfContainer == containerToBeReplaced");
    }

    private void generateArgNullReturn() {
        // Since && binds tighter than ||, this returns when there is no parent, or when the parent
        // shares this object's container and this object cannot root one.
        sif("__arg == null || _mdfContainer == __arg.mdfGetMDFContainer() && !mdfIsPossibleMDFContainerRoot()");
        line("return;");
        eif();
    }

    /**
     * Breadth-first search down from clswhat. It is true when clsel is clswhat or one of its
     * descendants, and the checked set stops revisits in diamond hierarchies.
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
        // Switches when this object has no container, or when its container is being replaced and
        // the object is either not a root or sits in a container type rather than an instance.
        sif("_mdfContainer == null || (_mdfContainer == containerToBeReplaced && (!this.mdfIsMDFContainerRoot() || _mdfContainer instanceof " + MContainerType.class.getCanonicalName() + "<?>))");
        generateSwitchToContainer();
        line("return;");
        eif();
    }

    private void generateSwitchToContainer() {
        // Moves this object into the parent's container and updates related objects against the
        // replaced container. Nothing happens when the parent has no container.
        sif("__arg != null && __arg.mdfGetMDFContainer() != null");
        line("mdfSwitchToMDFContainer(__arg.mdfGetMDFContainer());");
        line("updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
        eif();
    }

    /**
     * Returns true when thisCls is contained in a non-root container of any subtype of otherEnd's
     * type. The set skips containers shared by several subtypes, so each is examined once. Each
     * hit also emits an explanatory comment line.
     */
    protected boolean isLegalNonRootRelation(AssociationEnd end, AssociationEnd otherEnd) {
        Set otherSubtypes = getAllSubTypes((MofClass) otherEnd.getType(), null);
        Collection rootContainers = _generator.getRootClassesToContainers().get(thisCls);
        boolean inNonRootContainer = false;
        Set containers = new vellavex.utilities.collections.HashSet();
        for (Iterator tmit = otherSubtypes.iterator(); tmit.hasNext();) {
            MofClass subtype = (MofClass) tmit.next();
            for (Iterator itc = subtype.getMofContainer().iterator(); itc.hasNext();) {
                MofContainer container = (MofContainer) itc.next();
                if (!containers.add(container)) {
                    continue;
                }
                // Containers that this class roots are skipped, so only non-root membership
                // counts.
                if (container.getMofContainedElement().contains(thisCls)) {
                    if (rootContainers != null && rootContainers.contains(container))
                        continue;
                    inNonRootContainer = true;
                    line("// association {" + subtype.getName() + "} " + otherEnd.getType().getName() + " (" + otherEnd.getName() + ") -> (" + end.getName() + ") " + end.getType().getName() + " in version-object " + container.getName() + " is allowed to overwrite mdf-container-type.");
                }
            }
        }
        return inNonRootContainer;
    }

    /**
     * For example, containers A and B give ("A" == thisContainerName || "B" == thisContainerName).
     * The list must hold at least one container, or get(0) throws IndexOutOfBoundsException.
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
     * Emits code for a composite end that passes this object as the new parent to the child's
     * updateMDFContainerFor method. Non-composite ends produce nothing. When no container to
     * replace was given, the child's current container is used. The child is cast to its generated
     * class, or to its Helper class when one is generated.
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

        if (_generator.needGenerateHelper((MofClass) oppositeEnd.getType())) {
            oppositeType = oppositeType + "Helper";
        }

        if (me.getAggregation() == AggregationKindEnum.COMPOSITE) {
            sif("containerToBeReplaced == null && ((" + MDFObject.class.getCanonicalName() + ") " + varName + ").mdfGetMDFContainer() != null");
            line("containerToBeReplaced = ((" + MDFObject.class.getCanonicalName() + ") " + varName + ").mdfGetMDFContainer();");
            eif();
        }
        line("((" + oppositeType + ")" + varName + ").updateMDFContainerFor" + NameUtil.uname(_jmi.genName(me)) + "(this, containerToBeReplaced);");
        generateRemoveRememberedLastParent("(" + oppositeType + ")" + varName);

        eif();

    }

    /**
     * Collection variant that walks an array copy of the children. For composite ends with known
     * containers, a child that does not root its container may supply the container to replace,
     * for itself only. The saved value is restored after each child, so one child's container
     * never carries over to the next.
     */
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
        if (oppositeEnd.getType() != containerNames.getValue2() && me.getAggregation() != AggregationKindEnum.COMPOSITE) {
            sif("element instanceof " + _jmi.getFullQualifiedInterfaceName(containerNames.getValue2()));
        }
        if (!containerNames.getValue2().isAttribute() && me.getAggregation() != AggregationKindEnum.COMPOSITE) {
            sif("this._mdfContainer != null && " + buildContainerNameCondition(containerNames.getValue1()));
        }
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

  /**
   * Emits updateMDFContainerFor<opposite name> only with container support and a composite
   * opposite end. A class rooting containers takes the non-root path only when
   * isLegalNonRootRelation finds a non-root container, and then its current container is the one
   * replaced. Otherwise it morphs to an instance. Classes rooting nothing always take the non-root
   * path.
   */
  protected void genUpdateMDFContainerForAssociationEnd( AssociationEnd end, AssociationEnd other, boolean callSuperImpl)
  {
    if ( _jmi.isGenerateContainerSupport() )
    {
      if ( other.getAggregation() == AggregationKindEnum.COMPOSITE )
      {
        line( "// generated by " + this.getClass().getCanonicalName() + "#genUpdateMDFContainerForAssociationEnd(AssociationEnd, AssociationEnd, boolean)" );
        line( "public void updateMDFContainerFor" + NameUtil.uname(_jmi.genName(other)) + "(" + scalarOrDualType(other) + " __arg, "
            + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced" + ")" );
        sblock();
        Collection roots = _generator.getRootClassesToContainers().get( thisCls );
        if (roots.size() > 0)
        {
          //this object is a container root
          if (isLegalNonRootRelation(end, other))
          {
            line("// allow to convert root-class to normal member-class");
            line("containerToBeReplaced = _mdfContainer;");
            genUpdateMDFContainerNonRoot(end, other);
          }
          else
          {
            line("// this should be a rare case if a version-object was reused in a non-version-object without any container");
            line("morphToInstanceIfNecessary(__arg);");
          }
        }
        else
          genUpdateMDFContainerNonRoot(end,other); 
        if (callSuperImpl)
          line( "super.updateMDFContainerFor" + NameUtil.uname(_jmi.genName(other)) + "(__arg, containerToBeReplaced);");
        
        eblock();
      }
    }
  }

  /**
   * The case label is the absolute value of the hash of the opposite end's fully qualified name; a
   * hash of -42 gives case 42.
   */
  protected void generateRefCaseUpdateMDFContainerFor( AssociationEnd end, AssociationEnd other,
      Pair<List<MofContainer>, MofClass> otherEndPair )
  {
    if ( _jmi.isGenerateContainerSupport() )
    {
      line( "case " + Math.abs( _jmi.getFullyQualifiedName( other ).hashCode() ) + ":" );
      sblock();
      generateRefUpdateRelatedContainer( end, other, otherEndPair );
      line( "break;" );
      eblock();
    }
  }

  private void generateRefUpdateRelatedContainer( AssociationEnd end, AssociationEnd other,
      Pair<List<MofContainer>, MofClass> otherEndPair )
  {
    generateRefUpdateMDFContainerOfRelatedObjects( end, other, "mdfObject", otherEndPair );
  }

  /**
   * Collection variant with the same label scheme, delegating to the same single-reference
   * generator.
   */
  protected void generateCollectionCaseUpdateMDFContainerFor( AssociationEnd end, AssociationEnd other,
      Pair<List<MofContainer>, MofClass> otherEndPair )
  {
    if ( _jmi.isGenerateContainerSupport() )
    {
      line( "case " + Math.abs( _jmi.getFullyQualifiedName( other ).hashCode() ) + ":" );
      sblock();
      generateCollectionUpdateRelatedContainer( end, other, otherEndPair );
      line( "break;" );
      eblock();
    }
  }

  private void generateCollectionUpdateRelatedContainer( AssociationEnd end, AssociationEnd other,
      Pair<List<MofContainer>, MofClass> otherEndPair )
  {
    generateRefUpdateMDFContainerOfRelatedObjects( end, other, "mdfObject", otherEndPair );
  }

  public void generateUpdateMDFContainerOfRelatedObjects( AssociationEnd end, AssociationEnd other,
      Pair<List<MofContainer>, MofClass> otherEndPair )
  {
  }

  public void generateMorphRelatedRef( AssociationEnd end, AssociationEnd other )
  {
    if ( _jmi.isGenerateContainerSupport() )
    {
      // Emitted only with container support; hands the single related field to
      // internalMorphRelatedObjectInstance.
      line( "internalMorphRelatedObjectInstance(" + vname(other) + ");" );
    }
  }

  public void generateMorphRelatedList( AssociationEnd end, AssociationEnd other )
  {
    if ( _jmi.isGenerateContainerSupport() )
    {
      // Emitted only with container support; hands the related collection field to
      // internalMorphRelatedListToInstance.
      line( "internalMorphRelatedListToInstance(" + vname(other) + ");" );
    }
    
  }

  protected void morphToInstanceIfNecessary( String argName )
  {
    line( "morphToInstanceIfNecessary(" + argName + ");" );
  }

  protected String getPrepareElementBeforeLinkStatement( AssociationEnd end, AssociationEnd other )
  {
    // Builds a statement that passes __arg through
    // mdfPrepareElementBeforeWithDeactivatedContainerSync with both ends' collection ids and
    // names, and casts the result back to the opposite interface.
    return "__arg = (" + _jmi.getFullQualifiedInterfaceName((MofClass)other.getType()) + ") mdfPrepareElementBeforeWithDeactivatedContainerSync(__arg, " + _jmi.genCollectionId( other ) + ", \""
        + _jmi.getName( other ) + "\", " + _jmi.genCollectionId( end ) + ", \"" + _jmi.getName( end ) + "\");";
  }

  /**
   * Emits up to two methods: internalCollectTaggedRelationNames, filled from tags on the opposite
   * ends, and internalCollectTaggedRelationOtherSideNames, filled from tags on this side's ends.
   * reopen records whether the header was already written, so it appears once, at the first tag
   * that has names. With no names for any tag, no method is written.
   */
  private void generateTaggedRelationSwitches()
  {
    //first handle thisSideTagSwitch
    boolean reopen = generateTaggedRelationHeader( MDFTag.TYPE_OF, true, false );
    reopen = generateTaggedRelationHeader( MDFTag.REQUIRES_CHECKIN, true, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.SYNC_CONTEXT_ONLY, true, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.REQUIRES_SHARED_LOCK, true, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, true, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.IS_ORDER_RELEVANT, true, reopen );
    generateTaggedRelationDefault( reopen, true );
    
    reopen = generateTaggedRelationHeader( MDFTag.TYPE_OF, false, false );
    reopen = generateTaggedRelationHeader( MDFTag.REQUIRES_CHECKIN, false, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.SYNC_CONTEXT_ONLY, false, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.REQUIRES_SHARED_LOCK, false, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, false, reopen );
    reopen = generateTaggedRelationHeader( MDFTag.IS_ORDER_RELEVANT, false, reopen );
    generateTaggedRelationDefault( reopen, false );
  }

  private void generateTaggedRelationDefault( boolean reopen, boolean thisSideSwitch )
  {
    // Closes the switch with an empty default, delegates to super when implementation inheritance
    // and a superclass exist, and closes the method. It does nothing when the method was never
    // opened.
    if ( reopen )
    {
      line( "default:" );
      line( "break;" );
      eblock();
      String functionName = thisSideSwitch ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
      if ( _jmi.isImplHierarchieEnabled() && extendedClass( thisCls ) != null )
      {
        line( "super." + functionName + "(mdfTag,relationNames);" );

      }
      eblock();
    }
  }

  private boolean generateTaggedRelationHeader( MDFTag tag, boolean thisSideSwitch, boolean reopen )
  {
    // check if set is empty for this specific tag
    Collection<String> collectTaggedRelationNames = collectTaggedRelationNames( tag, thisSideSwitch );
    // Opens the method and its switch only at the first tag with names. Cases are written after
    // this in either case, since an already open switch just gets more of them.
    if ( !collectTaggedRelationNames.isEmpty() && !reopen )
    {
      //we haven't opened the switch yet
      String functionName = thisSideSwitch ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
      line( "@Override" );
      line( "protected void " + functionName + "(" + MDFTag.class.getCanonicalName() + " mdfTag,Collection<String> relationNames)" );
      sblock();
      line( "switch(mdfTag)" );
      sblock();
      reopen = true;
    }
    generateTaggedRelationCases( tag, collectTaggedRelationNames );
    return reopen;
  }

  /**
   * For example, TYPE_OF with names a and b writes a TYPE_OF case adding "a" and "b", then break.
   * An empty collection writes nothing.
   */
  private void generateTaggedRelationCases( MDFTag tag, Collection<String> collectTaggedRelationNames )
  {
    boolean firstEntry = true;
    for ( String name : collectTaggedRelationNames )
    {
      if ( firstEntry )
      {
        line( "case " + tag.name() + ":" );
        firstEntry = false;
      }
      line( "relationNames.add(\"" + name + "\");" );
    }
    if ( firstEntry == false )
      line( "break;" );
  }

  /**
   * Both directions record the opposite end's name; only the end checked for the tag differs. The
   * set drops duplicate names across classes.
   */
  private Collection<String> collectTaggedRelationNames( MDFTag tag, boolean thisSideSwitch )
  {
    Set<String> relationNames = new HashSet<String>();
    for ( MofClass mc : notImpl() )
    {

      List<?> assocEnds = _jmi.elementsByType( mc );
      for ( Object object : assocEnds )
      {
        if ( object instanceof AssociationEnd )
        {
          AssociationEnd end = (AssociationEnd) object;
          AssociationEnd otherEnd = _jmi.oppositeEnd( end );
          if ( thisSideSwitch )
          {
            //check the other end for the tag
            if ( _generator.hasTag( otherEnd, tag ) )
              relationNames.add( otherEnd.getName() );
          }
          else
          {
            //check this association end for the tag
            if ( _generator.hasTag( end, tag ) )
              relationNames.add( otherEnd.getName() );
          }
        }
      }
    }
    return relationNames;
  }

  public void generateRemoveRememberedLastParent( String vname )
  {
    line( "repository.removeLastParentObject(" + vname + ");" );
  }

  /**
   * Emits checks only when overrideAllowed holds and the opposite end has a reuse-unit core or
   * boundary aggregation tag. The new element must root its container, and must not already sit in
   * the other part of the reuse unit. No ancestor of it may already be in the same part, and it
   * may not be an ancestor of any existing member.
   */
  protected void generateSpecialChecksForTaggedAssociations( AssociationEnd end, AssociationEnd other, boolean overrideAllowed )
  {
    if ( overrideAllowed )
      for ( MDFTag tag : MDFObjectUtil.getMDFTags( other ) )
      {
        switch ( tag )
        {
        case RU_CORE_AGGREGATION:
        case RU_BOUNDARY_AGGREGATION:
        {
          line("//Generated by GenMMImplObject#generateSpecialChecksForTaggedAssociations");
          line(MDFObject.class.getCanonicalName() + " mdfObject = (" + MDFObject.class.getCanonicalName()+ ")newElement;");
          sif("!mdfObject.mdfIsMDFContainerRoot()");
          line( "throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,mdfObject,\"Non-Version-Objects are not allowed in reuse unit core\");" );
          eif();
          boolean isCoreAggregation = MDFTag.RU_CORE_AGGREGATION.equals(tag);
          if (isCoreAggregation)
          {
            sif("this.mdfGetReuseUnitBoundary().contains(mdfObject)");
          }
          else
          {
            sif("this.mdfGetReuseUnitCore().contains(mdfObject)");
          }
          
          line( "throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,mdfObject,\"Artifact with uuid \" +  mdfObject.getUUID() +\" is already in reuse unit\");" );
          eif();
          // Walks the new element's ancestors through refImmediateComposite until null.
          line(MDFObject.class.getCanonicalName() + " parent = mdfObject.refImmediateComposite();");
          line("while(parent != null)");
          sblock();
          
          if (isCoreAggregation)
          {
            sif("this.mdfGetReuseUnitCore().contains(parent)");
          }
          else
          {
            sif("this.mdfGetReuseUnitBoundary().contains(parent)");
          }
          line( "throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,mdfObject,\"Parent artifact with uuid \"+ parent.getUUID()+\" is already part of reuse unit\");" );
          eif();
          line("parent = parent.refImmediateComposite();");
          eblock();        
          
          line("Set<" + MDFObject.class.getCanonicalName() + "> allreadyCheckedParents = new HashSet<" + MDFObject.class.getCanonicalName() + ">();");
          line("for(" +MDFObject.class.getCanonicalName() + " object : this.mdfGetReuseUnitCore())");
          sblock();
          generateReuseUnitParentCheck();
          eblock();
          line("for(" +MDFObject.class.getCanonicalName() + " object : this.mdfGetReuseUnitBoundary())");
          sblock();
          generateReuseUnitParentCheck();
          eblock();          
        }
          break;
        }
      }
      
  }

  /**
   * Walks up from each member through its ancestors. allreadyCheckedParents is shared by the core
   * and boundary loops, so a walk stops at an ancestor already seen, since everything above it was
   * checked then.
   */
  private void generateReuseUnitParentCheck()
  {
    line("parent = object.refImmediateComposite();");
    line("while(parent != null && allreadyCheckedParents.add(parent))");
    sblock();
    sif("parent.equals(mdfObject)");
    line( "throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,mdfObject,\"Child artifact with uuid \"+ object.getUUID()+\" is already part of reuse unit\");" );
    eif();
    line("parent = parent.refImmediateComposite();");
    eblock();
  }

  /**
   * Emits internalCollectMDFReferences, which adds one MDFReference per other end: the getter
   * value, both end names, both fully qualified reference names, and the relation-info constant of
   * the opposite interface. Super adds the inherited ones when a generated superclass exists.
   */
  private void generateInternalCollectMDFReferences()
  {
    line( "protected void internalCollectMDFReferences(" + Collection.class.getCanonicalName() + "<" + MDFReference.class.getCanonicalName() + "> mdfRelations)" );
    sblock();

    for ( AssociationEnd end : instanceOtherEnds )
    {
      AssociationEnd other = _jmi.oppositeEnd( end );
      String relationInfo = _jmi.getPackagePath( other.getType().getContainer() ) + "." + _jmi.getInterfacesPrefix()
          + other.getType().getName() + _jmi.getInterfacesSuffix() + "." + _jmi.getRelationInfoConstant( _jmi.getName( end ) );
      String nameThis = "\"" + getName( end ) + "\"";
      String nameOther = "\"" + getName( other ) + "\"";
      String refThis = "\"" + getRefNameFullyQualified( end ) + "\"";
      String refOther = "\"" + getRefNameFullyQualified( other ) + "\"";

      String relationInstance = this.joinArguments( new String[] { "this", _jmi.getter( _jmi.getName( end ) ), nameThis, nameOther, refThis, refOther, relationInfo } );
      line( "mdfRelations.add(new " + MDFReference.class.getCanonicalName() + "(" + relationInstance + "));" );
    }
    if ( extendedClass( thisCls ) != null )
      line( "super.internalCollectMDFReferences(mdfRelations);" );
    eblock();
  }

  /**
   * For example, {"this", "x", "y"} gives this,x,y, and an empty array gives an empty string.
   */
  private String joinArguments( String[] strings )
  {
    StringBuffer buffer = new StringBuffer();
    for ( int i = 0; i < strings.length; i++ )
    {
      buffer.append( strings[i] );
      if ( i < strings.length - 1 )
        buffer.append( "," );
    }
    return buffer.toString();
  }

  /**
   * Emits auto-value registration for attributes of classes in notImpl() tagged with auto-value
   * creation or ID. It all sits inside one mdfNeedChangeDocumentation guard, opened at the first
   * match and closed only if opened. Only the first value of each tag is used.
   */
  private void generateAutoValueSettings()
  {
    boolean anyFound = false;
    for ( MofClass mc : notImpl() )
    {
      for ( Object obj : mc.getContents() )
      {
        if ( obj instanceof Attribute )
        {
          Attribute attribute = (Attribute) obj;
          Map<MDFTag, Tag> tags = _generator.getTags( attribute );
          String name = attribute.getName();
          Tag autoValueCreation = tags.get( MDFTag.AUTO_VALUE_CREATION );
          Tag autoValueId = tags.get( MDFTag.AUTO_VALUE_ID );

          if ( autoValueCreation != null || autoValueId != null )
          {
            if ( !anyFound )
            {
              sif( "mdfNeedChangeDocumentation()" );
              anyFound = true;
            }
            List values;
            if ( autoValueCreation != null )
            {
              values = autoValueCreation.getValues();
              line( "mdfSetAutoValueCreation(\"" + name + "\", \"" + (String) values.get( 0 ) + "\");" );

            }

            if ( autoValueId != null )
            {
              values = autoValueId.getValues();
              line( "mdfSetAutoValueID(\"" + name + "\", \"" + (String) values.get( 0 ) + "\");" );
            }
          }
        }
      }
    }
    if ( anyFound )
      eif();
  }

  /**
   * Covers this class and all its supertypes, so every LINKED_WITH attribute of a supertype gets
   * its method again in this class. The emitted body reads the attribute's value and resolves it
   * through mdfGetLinkedValue.
   */
  private void generateLinkedWithMethods()
  {
    Set<MofClass> supertypes = new HashSet<MofClass>();
    //check all linked with tags on all super types
    GenMM.getAllSupertypes( this.thisCls, supertypes );
    supertypes.add( this.thisCls );
    for ( MofClass mc : supertypes )
    {
      for ( Object obj : mc.getContents() )
      {
        if ( obj instanceof Attribute && _generator.hasTag( (ModelElement) obj, MDFTag.LINKED_WITH ) )
        {
          line( "public ru.jallezo.mdf.ext.MDFObject " + _jmi.getLinkedWithMethodName( (Attribute) obj ) );
          sblock();
          ModelElement element = (ModelElement) obj;
          String lwTag = null;
          // When one attribute carries several LINKED_WITH tags, the last one read wins.
          for ( Tag tag : (List<Tag>) element.getTag() )
          {
            if ( MDFTag.LINKED_WITH.getTagName().equals( tag.getTagId() ) )
              lwTag = (String) tag.getValues().get( 0 );
          }

          line( "java.lang.Object value = mdfGetValue(\"" + ( (Attribute) obj ).getName() + "\");" );
          line( "return mdfGetLinkedValue(\"" + lwTag + "\", value);" );
          eblock();
        }
      }
    }
  }

  /**
   * Collects the ends whose opposite is composite, which are this object's children.
   * mdfHasChildren(feature) tests the named feature, and mdfHasChildren() returns true at the
   * first non-empty one; both fall back to super. Both read through internal getters and
   * internalGetList, as mdfGetInternalElementContents does.
   */
  private void generateHasChildrenMethods()
  {
    Set<AssociationEnd> unidirectionalCompositeEnds = new HashSet<AssociationEnd>();
    for ( AssociationEnd end : instanceOtherEnds )
    {
      AssociationEnd other = _jmi.oppositeEnd( end );
      if ( AggregationKindEnum.COMPOSITE == other.getAggregation() )
        unidirectionalCompositeEnds.add( end );
    }
    if (!unidirectionalCompositeEnds.isEmpty())
    {
      override();
      line("public boolean mdfHasChildren(String feature)");
      sblock();
      for ( AssociationEnd end : unidirectionalCompositeEnds )
      {
        sif( "\"" + getName( end ) + "\".equals(feature)" );
        int otherUpper = upper(end);
        if ( otherUpper == 1 )
          line( "return " + _jmi.getterInternal( _jmi.genName( end ) ) + " != null;" );
        else
          line( "return !((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( _jmi.genName( end ) ) + ").internalGetList().isEmpty();" );
        eif();
      }
      line( "return super.mdfHasChildren(feature);" );
      eblock();
      
      override();
      line( "public boolean mdfHasChildren()" );
      sblock();
      for (AssociationEnd end : unidirectionalCompositeEnds)
      {
        int otherUpper = upper(end);
        if ( otherUpper == 1 )
          sif( _jmi.getterInternal( _jmi.genName( end ) ) + " != null" );
        else
          sif( "!((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( _jmi.genName( end ) ) + ").internalGetList().isEmpty()" );
        line("return true;");
        eif();
      }
      line( "return super.mdfHasChildren();" );
      eblock();
    }
  }

  /**
   * Only single ends tagged SYNC_CONTEXT_ONLY produce a check. Multi-valued ones are logged as an
   * error at generation time and skipped. The emitted method returns true when such a related
   * artifact is part of the clone environment, and otherwise asks super.
   */
  private void generateNeedsContextCopyMethod()
  {
    Set<AssociationEnd> unidirectionalCompositeEnds = new HashSet<AssociationEnd>();
    for ( AssociationEnd end : instanceOtherEnds )
    {
      if (_generator.hasTag(end, MDFTag.SYNC_CONTEXT_ONLY))
      {
        unidirectionalCompositeEnds.add(end);
      }
    }
    if (!unidirectionalCompositeEnds.isEmpty())
    {
      override();
      line("public boolean needsContextCopyWhileCloning(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
      sblock();
      
      for (AssociationEnd end : unidirectionalCompositeEnds)
      {
        int otherUpper = upper(end);
        if (otherUpper == 1)
        {
          line(MDFObject.class.getCanonicalName() + " artifact = " + _jmi.getter(_jmi.genName(end)) + ";");
          sif("artifact != null && isPartOfCloneEnvironment(cloneEnvironment,artifact)");
          line("return true;");
          eif();
        }
        else
        {
          Log.errorMessage("Association tagged with syncContextOnly with multiplicity > 1 found. Name {0}", new Object[] { getName(end) });
        }
      }
      
      line("return super.needsContextCopyWhileCloning(cloneEnvironment);");
      eblock();
    }

  }

  private void generateMDFGetAttributes()
  {
    override();
    line( "public void mdfGetAttributes(Map<String, String> attributes)" );
    line("//Generated by GenMMImplObject#generateMDFGetAttributes");
    sblock();
    // Adds thisCls to the set, so its own attributes are covered even if notImpl() lacks it.
    // Derived and INTERNAL attributes are left out, and keys are fully qualified feature names.
    Set<MofClass> classes = notImpl();
    classes.add(thisCls);
    for ( MofClass cls : classes )
    {
      for (MDFObject content : (List<MDFObject>) cls.getContents())
      {
        if (content instanceof StructuralFeature)
        {
          StructuralFeature feature = (StructuralFeature) content;
          if (content instanceof Attribute)
          {
            Attribute attribute = (Attribute) content;
            if (!attribute.isDerived() && !_generator.hasTag(attribute, MDFTag.INTERNAL))
            {
              line( "attributes.put(\"" + _jmi.getFullyQualifiedName(feature) + "\",getStringValue(" + _jmi.accessor( feature ) + "));");
            }
          }
        }
      }
    }
    line( "super.mdfGetAttributes(attributes);" );
    eblock();
  }

  protected void genStructuredSyncCheckRegistration( AssociationEnd thisEnd, AssociationEnd oppositeEnd, String remote )
  {
    // Only associations tagged STRUCTURED_SYNC register. The first tag value is passed as the type
    // path, along with both ends' relation constants.
    if (_generator.hasTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC))
    {
      
      String typePath = (String)_generator.getTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC).getValues().get(0);
      line("repository.registerStructuredSyncChangedArtifact(this," + _jmi.getConstantFullyQualified(thisEnd, oppositeEnd) + "," + remote + "," + _jmi.getConstantFullyQualified(oppositeEnd, thisEnd) + ",\"" + typePath + "\");");
    }
  }

    /**
       * generate (de)serialization methods
       */
    protected void generateSerialization() throws GGenException {
        Set<Attribute> attributes = new HashSet<Attribute>();
        int boolAttrCount = 0;
        for (final MofClass mc : notImpl()) {
            for (Object ce : mc.getContents()) {
                if (ce instanceof Attribute) {
                    if (!_generator.hasTag((ModelElement) ce, MDFTag.INTERNAL)) {
                        if (_jmi.isBoolean(((Attribute) ce).getType())) {
                            boolAttrCount++;
                        } else {
                            attributes.add((Attribute) ce);
                        }
                    }
                }
            }
        }
        generateWriteArtifact(attributes, boolAttrCount);
        generateReadArtifact(attributes, boolAttrCount);
    }

    private void generateWriteArtifact(Set<Attribute> nonBoolAttrList, int boolAttrCount) throws GGenException {
        // write the values of the attributes
        override();
        line("protected void writeArtifact(" + ObjectOutputStream.class.getCanonicalName() + " outputStream," + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " saveEnvironment) throws " + IOException.class.getCanonicalName());
        sblock();
        // Worked example with FLAG_BLOCK_SIZE 8, the only size accepted: a total of 10 booleans
        // with 5 here puts the first at index 5, block 0, offset 5. The first pass writes nothing,
        // since block 0 holds booleans counted before these. 5 - 3 leaves 2, so the next pass
        // writes _flagBlock1 and stops. A total of 11 with 3 here gives index 8 and writes
        // _flagBlock1 at once.
        if (boolAttrCount > 0) {
            final int boolAttrIndex = getAllBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - boolAttrCount;
            int actBlockId = (int) Math.floor(boolAttrIndex / FLAG_BLOCK_SIZE);
            int _boolAttrCount = boolAttrCount;
            int actIndex = boolAttrIndex % FLAG_BLOCK_SIZE;
            assertTrue("error in calculating index of boolean attribute in flag block", actIndex >= 0);
            do {
                if ((actIndex % FLAG_BLOCK_SIZE) == 0) {
                    if (FLAG_BLOCK_SIZE != 8) { throw new GGenException("FlagBlock Size changed use other Method than writeByte"); }
                    line("outputStream.writeByte(_flagBlock" + actBlockId + ");");
                }
                _boolAttrCount -= (FLAG_BLOCK_SIZE - actIndex);
                actBlockId++;
                actIndex = 0;
            } while (_boolAttrCount > 0);
        }

        for (Attribute attribute : nonBoolAttrList) {
            // Nullable values get a boolean presence marker before the value. int, long, float and
            // double are written bare. Dates are written as five bytes from the fields _0 to _4,
            // simple dates as their getTime value, and non-class multi-valued attributes as an
            // ArrayList copy. Structs and unknown types stop generation with GGenException.
            final Classifier attrType = attribute.getType();
            //use outputStream.writeObject(Object obj) to write "complex' aggregates
            if (_jmi.isMultiple(attribute) && !(attrType instanceof MofClass)) {
                writeNullableField(attribute, "outputStream.writeObject(new java.util.ArrayList(" + vname(attribute) + "));");
            } else if (_jmi.isString(attrType)) {
                writeNullableField(attribute, "internalWriteString(" + vname(attribute) + ",outputStream);");
            } else if (_jmi.isBoolean(attrType)) {
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            } else if (_jmi.isInteger(attrType)) {
                line("outputStream.writeInt(" + vname(attribute) + ");");

            } else if (_jmi.isLong(attrType)) {
                line("outputStream.writeLong(" + vname(attribute) + ");");

            } else if (_jmi.isFloat(attrType)) {
                line("outputStream.writeFloat(" + vname(attribute) + ");");

            } else if (_jmi.isDouble(attrType)) {
                line("outputStream.writeDouble(" + vname(attribute) + ");");

            } else if (_jmi.isEnum(attrType)) {
                writeNullableField(attribute, "outputStream.writeObject(" + vname(attribute) + ");");
            } else if (_jmi.isDate(attrType)) {
                for (int j = 0; j < 5; j++) {
                    line("outputStream.writeByte(" + vname(attribute) + "_" + j + ");");
                }
            } else if (_jmi.isSimpleDate(attrType)) {
                writeNullableField(attribute, "outputStream.writeLong(" + vname(attribute) + ".getTime());");
            } else if (_jmi.isRichText(attrType)) {
                writeNullableField(attribute, "internalWriteMDFRichText(" + vname(attribute) + ",outputStream);");
            } else if (_jmi.isStruct(attrType)) {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
            } else if (_jmi.isBigInteger(attrType) || _jmi.isBigDecimal(attrType) || _jmi.isBoxed(attrType)) {
                writeNullableField(attribute, "outputStream.writeObject(" + vname(attribute) + ");");
            } else { throw new GGenException("Unsupported attribute type of attribute " + attribute.getName()); }
        }
        line("super.writeArtifact(outputStream,saveEnvironment);");
        eblock();

        override();
        line("protected void writeRelations(" + ObjectOutputStream.class.getCanonicalName() + " outputStream, " + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " saveEnvironment) throws " + IOException.class.getCanonicalName());
        sblock();

        //write the values of the instance-level composite inverse relations
        for (AssociationEnd end : instanceOtherEnds) {
            // Relations are written after the artifact data, one per other end, in the same order
            // readRelations reads them.
            if (_jmi.isMulti(end)) {
                line("internalWriteMultiRelation(" + vname(end) + ", outputStream, saveEnvironment);");
            } else {
                line("internalWriteSingleRelation(" + vname(end) + ", outputStream, saveEnvironment);");
            }
        }
        line("super.writeRelations(outputStream, saveEnvironment);");
        eblock();
    }

    /**
     * A null field writes false and nothing else. A non-null one writes true followed by the
     * value, which readArtifact mirrors with readBoolean.
     */
    private void writeNullableField(Attribute attribute, String line) {
        sif(vname(attribute) + " != null");
        line("outputStream.writeBoolean(true);");
        line(line);
        pelse();
        line("outputStream.writeBoolean(false);");
        eif();
    }

    /**
     * Reads in exactly the order generateWriteArtifact writes: flag blocks first, then each
     * attribute with the matching read call, then super.
     */
    private void generateReadArtifact(Set<Attribute> nonBoolAttrList, int boolAttrCount) throws GGenException {
        override();
        line("protected void readArtifact(" + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " serializationEnvironment, " + ObjectInputStream.class.getCanonicalName() + " inputStream) throws " + IOException.class.getCanonicalName() + "," + ClassNotFoundException.class.getCanonicalName());
        sblock();

        //first read the flag block
        if (boolAttrCount > 0) {
            // Same block arithmetic as in the write method, so each flag byte is read into the
            // block it was written from.
            final int boolAttrIndex = getAllBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - boolAttrCount;
            int actBlockId = (int) Math.floor(boolAttrIndex / FLAG_BLOCK_SIZE);
            int _boolAttrCount = boolAttrCount;
            int actIndex = boolAttrIndex % FLAG_BLOCK_SIZE;
            assertTrue("error in calculating index of boolean attribute in flag block", actIndex >= 0);

            do {
                if ((actIndex % FLAG_BLOCK_SIZE) == 0) {
                    line("_flagBlock" + actBlockId + " = inputStream.readByte();");
                }
                _boolAttrCount -= (FLAG_BLOCK_SIZE - actIndex);
                actBlockId++;
                actIndex = 0;
            } while (_boolAttrCount > 0);
        }

        for (Attribute attribute : nonBoolAttrList) {
            final Classifier type = attribute.getType();
            // A value whose marker reads false leaves the field or collection untouched.
            if (_jmi.isMultiple(attribute) && !(type instanceof MofClass)) {
                // The values go into the list without the checks and events of a change.
                sif("inputStream.readBoolean()");
                sforeach("(java.util.Collection) inputStream.readObject()", "Object", "value");
                line("((" + MDFListImpl.class.getCanonicalName() + ") " + _jmi.getter(_jmi.genName(attribute)) + ").internalAdd(value);");
                eforeach();
                eif();
            } else if (_jmi.isString(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = internalReadString(inputStream);");
                eif();
            } else if (_jmi.isBoolean(type)) {
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            } else if (_jmi.isInteger(type)) {
                line(vname(attribute) + " = inputStream.readInt();");

            } else if (_jmi.isLong(type)) {
                line(vname(attribute) + " = inputStream.readLong();");

            } else if (_jmi.isFloat(type)) {
                line(vname(attribute) + " = inputStream.readFloat();");

            } else if (_jmi.isDouble(type)) {
                line(vname(attribute) + " = inputStream.readDouble();");

            } else if (_jmi.isEnum(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = (" + _jmi.type(type) + ") inputStream.readObject();");
                eif();
            } else if (_jmi.isDate(type)) {
                for (int j = 0; j < 5; j++) {
                    line(vname(attribute) + "_" + j + " = inputStream.readByte();");
                }
            } else if (_jmi.isSimpleDate(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = new " + SimpleDate.class.getCanonicalName() + "(inputStream.readLong());");
                eif();
            } else if (_jmi.isRichText(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = internalReadMDFRichText(inputStream);");
                // A rich-text value is tied to this object's repository after reading.
                line(vname(attribute) + ".setOutermostPackage(repository);");
                eif();
            } else if (_jmi.isStruct(type)) {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
            } else if (_jmi.isBigInteger(type) || _jmi.isBigDecimal(type) || _jmi.isBoxed(type)) {
                sif("inputStream.readBoolean()");
                line(vname(attribute) + " = (" + (_jmi.type(type) + ")inputStream.readObject();"));
                eif();
            } else { throw new GGenException("Unsupported attribute type of attribute " + attribute.getName()); }
        }
        line("super.readArtifact(serializationEnvironment, inputStream);");
        eblock();

        override();
        line("protected void readRelations(" + MDFOutermostPackageImpl.SerializationEnvironment.class.getCanonicalName() + " serializationEnvironment, " + ObjectInputStream.class.getCanonicalName() + " inputStream) throws " + IOException.class.getCanonicalName());
        sblock();
        for (AssociationEnd end : instanceOtherEnds) {
            line("//read " + getName(end));
            if (_jmi.isMulti(end)) {
                final AssociationEnd other = _jmi.oppositeEnd(end);
                final String otherCollId = _jmi.genCollectionId(other);
                // Multi-valued relations are rebuilt through internalReadMultiRelation with the
                // ids, constants and flags the collection needs. Single ones just read the stored
                // reference.
                line(vname(end) + " = internalReadMultiRelation(" + isTypeOf(other) + ", " + _jmi.genCollectionId(end) + ", " + NameUtil.getConstantName(_jmi.getName(end)) + ", " + otherCollId + ", " + _jmi.getConstantFullyQualified(end, other) + ", " + isUnique(end) + ", " + isComposite(other) + ",inputStream,serializationEnvironment);");
            } else {
                line(vname(end) + " = internalReadSingleRelation(inputStream,serializationEnvironment);");
            }
        }
        line("super.readRelations(serializationEnvironment, inputStream);");
        eblock();
    }

    @SuppressWarnings("unused")
    private void generateTypeChangeEvaluators() {
        for (AssociationEnd end : instanceOtherEnds) {
            if (_generator.hasTag(end, MDFTag.TYPE_OF)) {
                line("public void evaluateTypeChangeOn" + NameUtil.uname(_jmi.genName(end)) + "(" + MDF_OBJECT + " newType)");
                sblock();
                line("evaluateChangeOfType(newType, " + vname(end) + ");");
                eblock();
                line("");
            }
        }
    }

}
