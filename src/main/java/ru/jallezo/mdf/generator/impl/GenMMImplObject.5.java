package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.utilities.Pair;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;

/**
 * Generates the implementation class of one MOF class. thisCls, the four association generators
 * and _thisReuseAsssociationEnds must be set before the generate methods run, since those methods
 * dereference them without null checks.
 */
public class GenMMImplObject extends GenMMInterfaceWriter
{
  protected MofClass thisCls;

  protected boolean isContainerForcingNonVersionObjects( MofContainer resource )
  {
    return _generator.hasTag( resource, MDFTag.FORCE_CONTAINED_TO_NON_VERSION_OBJECT );
  }

  protected GenImplRefRefAssociation genRefRef = null;
  protected GenImplSetSetAssociation genSetSet = null;
  protected GenImplRefListAssociation genRefList = null;
  protected GenImplListSetAssociation genListSet = null;
  protected List<AssociationEnd> _thisReuseAsssociationEnds;
  
  /**
   * Breadth-first walk over the supertypes. mc itself is always included, even if the filter would
   * reject it.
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
      // A rejected type is not added and its own supertypes are not queued from it. add()
      // returning false for a type already seen stops shared ancestors and cycles from being
      // walked twice.
      if( (filter == null || filter.shouldAddType( currentType )) && allTypes.add( currentType ) )
      {
        typesToAnalize.addAll( currentType.getSupertypes() );
      }
    }
    return allTypes;
  }

  /**
   * The method is always emitted. With no reuse ends its body is empty.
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
        // The opposite end decides the call. A multi-valued end is morphed as a collection, any
        // other as a single element.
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
   * Each association end in the map is offered to all four association generators, which emit the
   * switch cases.
   */
  private void generateMdfUpdateMDFContainerFor( Map<AssociationEnd,Pair<List<MofContainer>,MofClass>> containersForAssociations )
  {
    line( "public void mdfUpdateMDFContainerFor(int roleId, "
        + MDFObject.class.getCanonicalName() + " mdfObject, "
        + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)" );
    sblock();
    line( "String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();" );
    // With an empty map no switch is emitted, so the generated method only declares
    // thisContainerName.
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

  /**
   * The method header is opened lazily, at the first composite end. A class without composite ends
   * gets no mdfMorphRelatedObjectToInstance at all.
   */
  private void generateMorphRelatedObjects( List<AssociationEnd> thisAssociationEnds )
  {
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

    // The block is closed only if it was opened, so that braces stay balanced.
    if( !firstCase )
    {
      // The super call is emitted only when the impl hierarchy is on and a generated superclass
      // exists. Otherwise there is no inherited method to chain to.
      if( _jmi.isImplHierarchieEnabled() && extendedClass( thisCls ) != null )
      {
        line( "super.mdfMorphRelatedObjectToInstance();" );
      }
      eblock();
    }
  }

  /**
   * Unlike mdfUpdateMDFContainerFor this method has no switch. Every end's code runs in sequence,
   * and an empty map gives a body with only the local declaration.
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

  private boolean extendsFileImpl;

  protected HashSet<MofClass> notImpl()
  {
    return utilNotImpl( thisCls, extendedClass( thisCls ) );
  }

  private void generateClassDeclaration()
  {
    // Package and imports are written first so that they come before the class declaration in the
    // generated file.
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
    // Without a generated superclass the base is a framework class: MDFFileImpl2 when
    // extendsFileImpl is set, otherwise MDFObjectImpl.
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
      // Only the exact string "true" selects the behavior hook class as superclass. An unset
      // property or any other value uses the superclass's implementation class.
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
    // Helper interfaces are added only for the not-implemented classes that need a generated
    // helper.
    for( MofClass mc : notImpl() )
    {
      if( getGenerator().needGenerateHelper( mc ) )
      {
        sb.append( ", " );
        sb.append( _jmi.implType( mc ) );
      }
    }
    // Only the five reuse-unit tags add an interface. Every other tag is ignored here.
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
    line( "import java.lang.reflect.Method;" );
    line( "import java.util.*;" );
    println();
  }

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
   * Emits two members: an add method that forwards to the getter's collection, and the collection
   * getter itself.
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
      boolean isTypeOf = isTypeOf( correspondingEnd );
      // sline starts the statement and one of the println branches below completes its argument
      // list.
      sline( "return new " + MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( this, " + isTypeOf + ", " );
      // A navigable opposite end adds its collection id and its role constant, qualified by the
      // end type's interface name. A non-navigable one passes only this end's values.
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
      // The generated code returns the wrapper without storing it in the field. Each call made
      // while the field is null therefore creates a new wrapper.
      pelse();
      line( "return " + vname( association ) + ";" );
      eif();
    }
    eblock();
  }

  /**
   * The field is declared for the opposite end (association2) and starts as null.
   */
  protected void generateVariables( AssociationEnd association1, AssociationEnd association2 )
  {
    String id = _jmi.genCollectionId( association2 );
    String name = _jmi.genName( association2 );

    line( "// collID=" + id + " name=" + name );

    sline( "protected " + colType( association2 ) + " " + vname( association2 ) +
        " = null; // will be generated in get" + _jmi.getter( _jmi.genName( association2 ) ) + " (3)" );
  }

  protected void generateRefGetter( AssociationEnd association )
  {
    line( "// generated by: GenMMImplObject#generateRefGetter(AssociationEnd)" );
    line( "// scalarOrDualType getter" );
    line( "public final " + scalarOrDualType( association ) + " " + _jmi.getter( _jmi.genName( association ) ) );
    sblock();

    line( "checkExists();" );

    AssociationEnd correspondingEnd = _jmi.oppositeEnd( association );

    // correspondingInterface stays null for a non-navigable opposite end. In that case the
    // handleProxy call below is generated with the literal null as its third argument.
    String correspondingInterface = null;
    String constantName = null;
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

    // Composite and TYPE_OF ends skip the isInScopeOrBoundary check. All other references are
    // returned only when they are in scope or in the boundary.
    if( isComposite( association ) || _generator.hasTag( association, MDFTag.TYPE_OF ) )
    {
      sif( vname( association ) + " != null" );
    }
    else
    {
      sif( vname( association ) + " != null && " + "isInScopeOrBoundary(" + vname( association ) + ")" );
    }

    // A proxy is resolved through handleProxy and the field is overwritten with the result. If it
    // cannot be resolved, the getter returns null.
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

    // With authority checks, both the feature and the referenced object must grant read access.
    // Otherwise control falls through to the final return null.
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
   * Unlike generateRefGetter, this internal getter returns a proxy unresolved.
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

    // Without authority checks the field is returned as is, including null.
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
   * Emits a switch over collection ids. Any id that is not handled here falls through to the
   * superclass's canBeElementAdded.
   */
  private void generateCanBeElementAdded()
  {
    line( "//generated by GenMMImplObject#canBeElementAdded()" );
    line( "public void canBeElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, "
        + "int collectionId, Object newElement, int index, boolean checkUpperBound )" );
    sblock();
    line( MDFOutermostPackage.class.getCanonicalName() + " outermostPackageFromNewElement;" );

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
          // Ends of derived associations get no case.
          if( !((Association) association1.getContainer()).isDerived() )
          {
            // List-set pairs are delegated to genListSet. Other ends are handled here only when
            // the opposite end is multi-valued.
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
          if( _jmi.isMultiple( attribute ) )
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
   * Only association ends are checked on removal. Attributes get no case, and unknown ids go to
   * the superclass.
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
              // inserted is false, which marks the check as a removal for the tagged-association
              // checks.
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

  /**
   * The generated checks apply only to MDFObjectImpl elements. With container support off, the
   * emitted if has an empty body.
   */
  protected void checkIncomingObjectList( AssociationEnd association1, AssociationEnd association2, boolean inserted )
  {
    line( "// generated in GenMMImplObject#checkIncomingObjectList(AssociationEnd, AssociationEnd)" );
    sif( "newElement instanceof " + MDFObjectImpl.class.getCanonicalName() );
    if( _jmi.isGenerateContainerSupport() )
    {
      if( _generator.hasTag( association1, MDFTag.TYPE_OF ) )
      {
        line( "((" + _jmi.implType( association2.getType() ) + ")newElement).evaluateTypeChangeOn" + NameUtil.uname(
            _jmi.genName( association1 ) ) + "(this);" );
      }
      // The reuse-in-hierarchy check is emitted before the tagged checks, only for composite ends.
      if( isComposite( association1 ) )
      {
        line( "checkForReuseInHierarchy((" + MDFObject.class.getCanonicalName() + ")newElement);" );
      }
      generateSpecialChecksForTaggedAssociations( association1, association2, inserted );

      // The composite side is passed first. The boolean is true only when one of the ends is
      // composite, and the last argument is the TYPE_OF tag of the opposite end.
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

}
