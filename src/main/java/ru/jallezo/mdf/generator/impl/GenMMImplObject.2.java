package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.util.UUIDFactory;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;

import org.eclipse.core.runtime.Assert;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * Emits the cloning and reuse methods of the generated implementation class for thisCls. Every sif
 * and sblock must be closed by a matching eif or eblock, or the emitted braces come out
 * unbalanced.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

  protected MofClass thisCls;
  /**
   * Only the attributes held here are copied by the generated cloneAttributes.
   */
  protected Set<Attribute> instanceAttributes = new HashSet<Attribute>();

  private boolean behaviorHookFlag;
  /**
   * Decides whether the clone is created as the behavior hook class or as the plain implementation
   * class.
   */
  private boolean hasBehaviorHook;

  /**
   * Each mdfClone overload casts the result of super to the interface type of thisCls, so callers
   * need no cast.
   */
  private void writeCloneMethods() {
    String name = _jmi.getFullQualifiedInterfaceName(thisCls);
    line("public " + name + " mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer,"
         + " boolean copyExternalRelations, boolean preserveElementUUIDs, "
         + MContainer.class.getCanonicalName() + "<?> containerToLinkWith, "
         + MDFOutermostPackage.class.getCanonicalName() + " destinationOutermostPackage" + ")");
    sblock();
    // The revision is cast to String because a bare null would also match the IRevisionIncrementor
    // overload and the call would be ambiguous.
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
    // For classes tagged RU_AGGREGATION_CONTAINER, the generated method throws unless the
    // repository runs with ignore-disabled-reuse.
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
    // Abstract classes get an internalClone that always throws, so no instance is ever built for
    // them.
    if (thisCls.isAbstract()) {
      line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"no cloning supported in abstract class\");");
    } else {
      // Preserving UUIDs inside the same outermost package counts as reuse. A non-reuseable object
      // then throws, unless ignore-disabled-reuse is active. In that case forceCheckout marks the
      // result for the branch requirement at the end.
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
      if(hasBehaviorHook){
         nameOfImplClass = _jmi.getPackageOfBehaviorHookClass(thisCls, behaviorHookFlag) +"."
                            + _jmi.getNameOfBehaviorHookClass(thisCls, behaviorHookFlag);
      }else{
         nameOfImplClass = _jmi.nameOfClass(name(thisCls),"");
      }
      line(nameOfImplClass+" result;");
      // The clone keeps the source version ID only when UUIDs are preserved; otherwise it gets a
      // new UUID.
      line("String uuid = cloneEnvironment._preserveElementUUIDs ? this.mdfGetVersionID() : "+UUIDFactory.class.getCanonicalName()+".createUUID();");
      if( !_jmi.isGenerateContainerSupport() ) {
        line("result = new " + nameOfImplClass +"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage);");
        if(hasBehaviorHook){
          line("result.businesshookMDFSetAdditionalData(((" + nameOfImplClass +") this).businesshookMDFGetAdditionalData());");
        }
      } else {
        sif("cloneEnvironment._containerToLinkWith != null");
          line("result = new " + nameOfImplClass +"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage, cloneEnvironment._containerToLinkWith);");
          // The link container is used once and then cleared, so children cloned with the same
          // environment do not also link to it.
          line("cloneEnvironment._containerToLinkWith = null;");
        pelse();
        line(MContainerType.class.getCanonicalName()+"<?> containerType = null;");
        // A container is created only when this object is the root of its own container.
        line("boolean createContainer = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetRoot() == this;");
        sif("createContainer");
          // With preserved UUIDs the source container type is shared; otherwise it is cloned.
          sif("cloneEnvironment._preserveElementUUIDs");
            line("containerType = this.mdfGetMDFContainer() != null ? this.mdfGetMDFContainer().mdfGetContainerType() : null;");
          pelse();
            line("containerType = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetContainerType() != null ? this.mdfGetMDFContainer().mdfGetContainerType().clone(): null;");
            line();
          eif();
        eif();
        // For a foreign destination, the container type is rebuilt against the destination package
        // and takes the source's UUID, revision and branch.
        sif("containerType != null && cloneEnvironment._foreignDestinationOutermostPackage");
          line("containerType = new " + MContainerTypeImpl.class.getCanonicalName() +"(containerType.mdfGetRootType(),cloneEnvironment._destinationOutermostPackage);");
          line("containerType.setUUID(uuid);");
          line("containerType.mdfSetRevision(this.mdfGetRevision());");
          line("containerType.mdfSetBranch(this.mdfGetBranch());");
        eif();
        // The UUID of the container type, as returned after revision and branch handling,
        // overrides uuid, so the object and its container type carry the same UUID.
        line("containerType = internalHandleRevisionBranchWhileCloning(containerType,cloneEnvironment,uuid);");
        sif("containerType != null");
          line("uuid = containerType.getUUID();");
        eif();
        line("boolean createInstance = cloneEnvironment._createInstances || this.mdfGetMDFContainer() instanceof " +MContainerInstance.class.getCanonicalName()+"<?>;");
        line("String contextUUID = null;");
        sif("createInstance");
          // The context UUID is kept only for a foreign destination with _preserveContextUUID set;
          // otherwise a new one is generated.
          line("contextUUID = cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveContextUUID ? this.mdfGetMDFContainer().getUUID():"+UUIDFactory.class.getCanonicalName()+".createUUID();");
        eif();
        line("result = new " + nameOfImplClass +"((" + MDFOutermostPackageImpl.class.getCanonicalName() + ") cloneEnvironment._destinationOutermostPackage, containerType, createContainer, contextUUID);");
        eif();
        if(hasBehaviorHook){
          line("result.businesshookMDFSetAdditionalData(((" + nameOfImplClass +") this).businesshookMDFGetAdditionalData());");
        }
        // Synchronization of the new container is switched off here. The container is also
        // collected in _mdfContainers below.
        sif("result.mdfGetMDFContainer() != null");
          line("((" + MContainerImpl.class.getCanonicalName()+"<?>) result.mdfGetMDFContainer()).deactivateSynchronization();");
        eif();
      }
      // An XMI ID is only handled when the source has one. It is copied only into a foreign
      // destination with _preserveXMIIDs set; otherwise a new one is generated.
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
      // Both maps are filled before attributes and same-container data are copied, so those later
      // steps can already look up the original-to-clone pairing.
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
   * Emitted only with container support and a REUSEABLE tag. The tag must hold exactly one value.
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
          // Boolean.valueOf gives true only for "true", ignoring case, so a value like "yes"
          // yields false.
          Boolean reuseable = Boolean.valueOf(values.get(0));
          //das folgende Wrapen in einen Boolean sorgt dafür das, dass ganze einigermassen valid als JavaCode ist.
          line("return " + Boolean.toString(reuseable.booleanValue()) + ";");
        eblock();
      }
    }

  }

  /**
   * Volatile attributes are never copied. Configuration attributes are collected and copied
   * together, only when _copyContextAttributes is set. All other attributes are copied one by one.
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
        // Attributes tagged for creation or last-modification auto values are copied only when
        // _preserveAutoValues is set.
        if(preserveAutoValuesTag) sif("cloneEnvironment._preserveAutoValues");
        if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) sif("cloneEnvironment._preserveElementUUIDs || cloneEnvironment._preserveAutoValues");
        line("// " + attr.getName());
        line("destination." + _jmi.mutator(attr, _jmi.accessor(attr)) + ";");
        // The guards are closed in reverse order of opening to keep the emitted ifs nested.
        if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) eif();
        if(preserveAutoValuesTag) eif();
      }
    }
    line("//handle configuration-attributes");
    if( !configAttributesWithoutTag.isEmpty() ){
      sif("cloneEnvironment._copyContextAttributes");
        for (Attribute attr : configAttributesWithoutTag) {
          boolean preserveAutoValuesTag = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
          if(preserveAutoValuesTag) sif("cloneEnvironment._preserveAutoValues");
          if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) sif("!cloneEnvironment._preserveElementUUIDs");
          line("// " + attr.getName());
          line("destination." + _jmi.mutator(attr, _jmi.accessor(attr)) + ";");
          if(_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) eif();
          if(preserveAutoValuesTag) eif();
        }
      eif();
    }
    // Called after this class's own attributes, so inherited attributes are copied as well.
    line("super.cloneAttributes(destination,cloneEnvironment);");
    eblock();
  }
      
  /**
   * For every composite end, the children held on the opposite end are cloned into target.
   */
  private void writeCloneChildren() {
    line("@Override");
    line("public void cloneChildren(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName()
         + " cloneEnvironment, " + MDFObject.class.getCanonicalName() + " target)");
    sblock();

    // super is called only when the implementation hierarchy is enabled and a superclass exists.
    if (_jmi.isImplHierarchieEnabled() && extendedClass(thisCls) != null ) {
      line("super.cloneChildren(cloneEnvironment, target);");
    }
    line(_jmi.nameOfClass(name(thisCls), "") + " destination = ("
         + _jmi.nameOfClass(name(thisCls),"") + ") target;");
    for( MofClass theSuperCls: notImpl()){
      for (TypedElement element : (Collection<TypedElement>) _jmi.elementsByType(theSuperCls)) {
        if ((element instanceof AssociationEnd)) {
          AssociationEnd end = (AssociationEnd) element;
          if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
            
            AssociationEnd oppEnd = _jmi.oppositeEnd(end);
            sif("this."+vname(oppEnd)+" != null");
            if (_jmi.isMulti(oppEnd)) {
              
              // Invisible elements make the whole child list uncloneable, so the check runs before
              // any element of this end is copied.
              sif("((" + MDFListImpl.class.getCanonicalName() + ")this."+vname(oppEnd)+")"+".containsInvisibleElements()");
              line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
              eif();
              
              // toArray iterates over a snapshot, so changes to the live list during cloning do
              // not affect the loop.
              line("for(Object element : this."+vname(oppEnd)+".toArray())");
              sblock();
              line(MDFObjectImpl.class.getCanonicalName() +
                  " mdfObjectToClone = " + "(" + MDFObjectImpl.class.getCanonicalName() + ") element;");
              // A child in a different container gets its own copy of the environment, so flag
              // changes made for it stay out of the caller's environment.
              line(MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
              sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
              line("localCloneEnvironment = cloneEnvironment.clone();");
              eif();
              // Saved so the flag can be restored after the children of this element are cloned.
              line("boolean preserveElementUUIDs = localCloneEnvironment._preserveElementUUIDs;");
              sif("mdfObjectToClone.needsContextCopyWhileCloning(localCloneEnvironment)");
              line("localCloneEnvironment._preserveElementUUIDs = false;");
              eif();
              String name = _jmi.getFullQualifiedInterfaceName((MofClass) oppEnd
                .getType());
              line(name + " clone = (" + name
                + ")mdfObjectToClone.internalClone(localCloneEnvironment);");
              // Only a non-negative local reuse sequence of a container root is carried over to
              // the clone.
              sif("mdfObjectToClone.mdfIsMDFContainerRoot() && mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence() > -1");
              line("((" + MDFObjectImpl.class.getCanonicalName()+ ")clone).mdfChangeLocalReuseSequence(mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence());");
              eif();
              // The clone is attached to destination before its own children are cloned.
              line("destination."+_jmi.getter(_jmi.genName(oppEnd))+".add(clone);");
              sif("cloneEnvironment._withChildren");
              line("((" + MDFObjectImpl.class.getCanonicalName()+ ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
              line("localCloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;");
              eif();
              eblock();
            } else {
              // A single child that is an invisible proxy, or an object without read access, also
              // aborts cloning.
              sif("this."+vname(oppEnd)+" instanceof "+ Constants.MDF_NOT_VISIBLE_OBJECT_PROXY
                    +" || (this."+vname(oppEnd)+" instanceof "+MDF_OBJECT+" && !(("+ MDF_OBJECT + ")this."+vname(oppEnd)+").hasReadAccess())");
              line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
              eif();
              String typename = _jmi.implType(oppEnd.getType());
              line(typename + " mdfObjectToClone = " + "(" + typename + ") this."+vname(oppEnd)+";");
              // Without container support, the child shares the caller's environment unchanged.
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
  
  /**
   * Emits an empty protected hook that internalClone calls when _withSameContainer is set.
   * Subclasses can override it.
   */
  private void writeCloneSameContainer() {
    if( _jmi.isGenerateContainerSupport() ) {
      line("protected void cloneSameContainer(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + _jmi.nameOfClass(name(thisCls),"")+ " destination"+")");
      sblock();
      eblock();
    }
  }
  
}
