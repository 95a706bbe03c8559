package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofFile;
import javax.jmi.model.Operation;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.impl.object.GenImplInterface;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenMMImplObjectRefAPI;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

@SuppressWarnings("unchecked")
public class GenMMImplObject extends GenMMInterfaceWriter
{
  /**
   * Accepts only classes that are not the root of any MDF container.
   */
  class NonRootTypesFilter implements GenMMInterfaceWriter.ITypesFilter
  {
    @Override
    public boolean shouldAddType(MofClass cls)
    {
      // A class is rejected as soon as it is the root of at least one container. The lookup result
      // is cast and sized directly, so every class passed in needs an entry in the root-class map.
      if (((Collection) GenMMImplObject.this._generator.getRootClassesToContainers().get(cls)).size() > 0)
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Rejects classes that are the root of a container contained in the given container.
   */
  class ContainerTypesFilter implements GenMMInterfaceWriter.ITypesFilter
  {
    private MofContainer container;

    ContainerTypesFilter(MofContainer container)
    {
      this.container = container;
    }

    @Override
    public boolean shouldAddType(MofClass cls)
    {
      Collection rootContainers = (Collection) GenMMImplObject.this._generator.getRootClassesToContainers().get(cls);
      // Only the first root container of the class is checked. A class with no entry, or with an
      // empty collection, is always accepted.
      if (rootContainers != null && rootContainers.size() > 0
          && container.getContainedMofContainers().contains(rootContainers.iterator().next()))
      {
        return false;
      }
      return true;
    }
  }

  private static final boolean DEBUG = false;

  protected MofClass thisCls;

  protected Set<AssociationEnd> instanceOtherEnds = new HashSet<AssociationEnd>();
  protected Set<Attribute> instanceAttributes = new HashSet<Attribute>();
  protected GenImplRefRefAssociation genRefRef = null;
  protected GenImplSetSetAssociation genSetSet = null;
  protected GenImplRefListAssociation genRefList = null;
  protected GenImplListSetAssociation genListSet = null;
  protected GenImplInterface genImplInterface = null;

  private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> compositeContainers;
  private List<AssociationEnd> allAssociationEnds;

  private boolean behaviorHookFlag;
  private boolean hasBehaviorHook;

  protected List<AssociationEnd> _thisReuseAsssociationEnds;
  private boolean extendsFileImpl;
  private boolean processed = false;

  public GenMMImplObject(GenMM mm, MofClass thisCls, JMIUtil jmi, boolean hasBehaviorHook, boolean behaviorHookFlag)
    throws java.io.IOException, GGenException
  {
    super(mm,
        jmi.javaClassPackage(container(thisCls)),
        jmi.nameOfClass(getName(jmi,thisCls)) + ".java",
        jmi);

    // The finally block closes the output even when generation throws partway through, so a failed
    // class still releases its file.
    try
    {
      this.thisCls = thisCls;
      this.extendsFileImpl = this.thisCls instanceof MofFile;
      this.hasBehaviorHook = hasBehaviorHook;
      this.behaviorHookFlag = behaviorHookFlag;
      // Every helper gets this same state, so all of them append to one buffer at the current
      // indentation, inside the class block opened below.
      CommonState commonState = new CommonState(mm, jmi, _charArray, _iterNum, _indentLevel);

      GenMdfAPI genMdfAPI = new GenMdfAPI(commonState, thisCls, instanceAttributes, instanceOtherEnds, false);
      GenMdfFileAPI genFileAPI = new GenMdfFileAPI(commonState, thisCls);
      GenAttributeAPI genAttributeAPI = new GenAttributeAPI(commonState, thisCls, ScopeKindEnum.INSTANCE_LEVEL);
      GenMDFReuseUnit genMdfReuse = new GenMDFReuseUnit(commonState, thisCls);
      GenMMImplObjectRefAPI genImplObjectRefAPI = new GenMMImplObjectRefAPI(commonState, thisCls);

      // This must run before the four association generators, because each one is handed
      // _thisReuseAsssociationEnds when it is constructed.
      collectReuseAssociationEnds();

      genRefRef = new GenImplRefRefAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genSetSet = new GenImplSetSetAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genRefList = new GenImplRefListAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genListSet = new GenImplListSetAssociation(commonState, thisCls, _thisReuseAsssociationEnds);
      genImplInterface = new GenImplInterface(commonState, thisCls);

      // allAssociationEnds must be set before updateInheritedContainerEnds runs further down,
      // since that method copies it.
      allAssociationEnds = collectAllAssociationEnds();
      compositeContainers = computeCompositeContainers();

      // GenMdfAPI holds these same instanceAttributes and instanceOtherEnds sets. Anything added
      // to them before genMdfAPI.generate() is seen there.
      collectMembers();

      // headers
      prolog();
      // implementation class
      generateClassDeclaration();
      //class body startpoint
      sblock();
      generateConstructors(thisCls, "");
      generateIsPossibleContainerRoot(thisCls);
      generateReplaceData(notImpl());
      generateNotImplStructure();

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
      generateSerialization();
      generateTypeChangeEvaluators();
      //class body endpoint
      eblock();
    } finally
    {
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
    // This works on a copy, so removing ends here leaves allAssociationEnds unchanged for later
    // steps.
    Set<AssociationEnd> ends = new HashSet<AssociationEnd>(allAssociationEnds);
    for (MofClass cls : notImpl())
    {
      Collection<TypedElement> typedElements = _jmi.elementsByType(cls);
      for (TypedElement te : typedElements)
      {
        if (te instanceof AssociationEnd)
        {
          // Ends typed by classes this file implements itself are dropped. Only the remaining ends
          // get a container update.
          ends.remove(te);
        }
      }
    }
    for (AssociationEnd end : ends)
    {
      AssociationEnd otherEnd = _jmi.oppositeEnd(end);
      // The update is emitted only when the opposite end is composite, meaning this class is the
      // part of that composition.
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
    // Only thisCls and the collected members are set here. The association helpers,
    // allAssociationEnds and compositeContainers stay null, so the methods that use them depend on
    // the other constructor.
    super(commonState);
    this.thisCls = thisCls;
    collectMembers();
  }

  private boolean hasListAssociation(MofClass cls) {
    for (MofClass notImplCls : utilNotImpl(cls, extendedClass(cls)))
    {
      Collection<TypedElement> typedElements = _jmi.elementsByType(notImplCls);
      for (TypedElement te : typedElements)
      {
        if (te instanceof AssociationEnd)
        {
          AssociationEnd otherEnd = _jmi.oppositeEnd((AssociationEnd) te);
          // Derived associations never count. Only a stored association whose opposite end is a
          // list makes elementSetAt necessary.
          if (!((Association) otherEnd.getContainer()).isDerived() && _jmi.isList(otherEnd))
            return true;
        }
      }
    }

    return false;
  }

  private void generateElementSetAt()
  {
    // Without a list association no elementSetAt is emitted at all, and the inherited one applies.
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
            // Two ends can share a collection id. The first one wins, and a marker comment is
            // written instead, because a repeated case label would not compile in the generated
            // switch.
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
      // The attributes of thisCls are visited once for each not-implemented class. Later passes
      // hit the duplicate check and only add marker comments.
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
    // thisCls is removed so that only superclasses decide whether to delegate. Ids that no case
    // matches are passed to super.elementSetAt, or ignored if no superclass has a list.
    su.remove(thisCls);
    for (MofClass cl : su)
    {
      if (hasListAssociation(cl))
      {
        line("default: super.elementSetAt(list, collectionId, position, removed, added);");
        // At most one default label is written, because a second one would not compile.
        break;
      }
    }
    
    eblock();
    eblock();
  }

  private void generateOperations(MofClass cls) throws IOException
  {
    Collection<Operation> ops = new ArrayList<Operation>();
    Collection contents = cls.getContents();
    for (Object element : contents)
    {
      if (element instanceof Operation)
      {
        Operation op = (Operation) element;
        // Only public, instance-level operations get generated implementations.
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
    line("return " + _jmi.javaInterfacePackage(container(cls)) + "." + _jmi.nameOfInterface(cls) + ".class;");
    eblock();
  }

  @Override
  protected void generateConstructors(ModelElement clazz, String pkg)
  {
    if(_jmi.isGenerateContainerSupport()) {
      generateContainerConstructors(clazz, pkg);
    }
    line( "public " + _jmi.nameOfClass(name(clazz), pkg) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r)" );
    sblock();
    line( "super(r);");
    generateAutoValueSettings();
    eblock();

    line( "protected " + _jmi.nameOfClass(name(clazz), pkg) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, String uuid, String xmiid)" );
    sblock();
    line( "super(r,uuid,xmiid);");
    eblock();
    
    if(_jmi.isGenerateContainerSupport())    {
      generateRootContainerCreation(clazz);
    }
  }

  private void generateRootContainerCreation(ModelElement clazz) {
    if(clazz instanceof MofClass) {
      MofClass cls = (MofClass) clazz;

      // Abstract classes cannot be instantiated, so they never get handleMDFContainerCreation.
      if(cls.isAbstract()) {
        return;
      }

      Collection<MofContainer> mdfContainers = (Collection<MofContainer>) _generator.getRootClassesToContainers().get(cls);
      String t = _jmi.getFullQualifiedInterfaceName((MofClass) clazz);

      // A class that is not a root gets no override and keeps the inherited handling.
      if(mdfContainers.size() > 0) {
        if(mdfContainers.size() > 1) {
          List<String> containerNames = new ArrayList<String>(mdfContainers.size());
          for(MofContainer con : mdfContainers) {
            containerNames.add(con.getName());
          }
          // The error is recorded, but generation goes on with whichever container the collection
          // returns first.
          _generator.addError("class {0} can be root of multiple containers: {1}", cls.getName(), containerNames);
        }
        MofContainer container = mdfContainers.iterator().next();

        // see MDFObjectImpl constructor
        line("// will be called by the constructor of MDFObjectImpl");
        line("protected void handleMDFContainerCreation(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, "
          + MContainerType.class.getCanonicalName() + "<?> containerType, boolean createContainer, String contextUUID)");
        sblock();
        // The generated method returns early when createContainer is false, so no container is set
        // up.
        sif("!createContainer");
        line("return;");
        eif();
        // A model root always builds a new type and ignores the containerType argument. It creates
        // a UUID when none is given and always creates an instance. Other roots reuse the given
        // type and create an instance only when a contextUUID is present. Otherwise the type
        // itself becomes the container.
        if(_generator.hasTag(cls, MDFTag.MODEL_ROOT, true)) {
          line(MContainerTypeImpl.class.getCanonicalName() + "<" + t + "> mofContainerType = new " + MContainerTypeImpl.class.getCanonicalName() + "<" + t + ">(" + t + ".class, r);");
          line("mofContainerType.mdfSetModelRootContainer(true);");
          sif("contextUUID == null");
          line("contextUUID = " + UUIDFactory.class.getCanonicalName() + ".createUUID();");
          eif();
          generateContainerSetup(container);
          generateContainerInstanceCreation(t);
        } else {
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
        // Both branches register the type as a reusable container.
        line("r.addReusableContainer(mofContainerType);");
        eblock();
      }
    }
  }

  private void generateContainerInstanceCreation(String t) {
    line(MContainerInstance.class.getCanonicalName() + "<" + t + "> mofContainerInstance = mofContainerType.mdfNewInstance();");
    line("mofContainerInstance.setUUID(contextUUID);");
    line("mofContainerInstance.mdfSetRoot(this);");
    line("mofContainerInstance.mdfAddContainedElement(this);");
    line("r.addReusedContainer(mofContainerInstance);");
    line("_mdfContainer = mofContainerInstance;");
  }

  private void generateContainerSetup(MofContainer container) {
    line("mofContainerType.mdfSetName(\"" + container.getName() + "\");");
    // The container name is used both as the type name and as the key for the container knowledge.
    line(MDFContainerKnowledge.class.getCanonicalName() + " mdfContainerKnowledge = r.mdfCreateMDFContainerKnowledge(\"" + container.getName() + "\");");
    line("mofContainerType.mdfSetContainerKnowledge(mdfContainerKnowledge);");
  }
  
  private void generateContainerConstructors(ModelElement clazz, String pkg) {
    line("// generated by " + getClass().getSimpleName() + "#generateConstructors");
    line( "public " + _jmi.nameOfClass(name(clazz), pkg) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, " + MContainer.class.getCanonicalName() + " mdfContainer)" );
    sblock();
    line( "super(r);");
    // The generated constructor first detaches from any container that super(r) assigned, then
    // attaches to the given one. This keeps the element in exactly one container.
    sif("_mdfContainer != null");
    line("_mdfContainer.mdfRemoveContainedElement(this);");
    eif();
    line("_mdfContainer = mdfContainer;");
    line("_mdfContainer.mdfAddContainedElement(this);");
    eblock();

    line( "public " + _jmi.nameOfClass(name(clazz), pkg) +
      "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, " + MContainerType.class.getCanonicalName() + "<?> containerType, boolean createContainer, String contextUUID)" );
    sblock();
    // Container creation happens in the superclass constructor, which calls
    // handleMDFContainerCreation. The automatic values are set only after that.
    line( "super(r, containerType, createContainer, contextUUID);");
    generateAutoValueSettings();
    eblock();

  }

}
