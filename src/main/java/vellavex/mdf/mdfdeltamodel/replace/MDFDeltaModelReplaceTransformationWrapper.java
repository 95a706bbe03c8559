/*
 * Offers three static entry points. Each builds a fresh MDFDeltaModelReplaceTransformation for one
 * outermost package and delegates to the method of the same name, so no state is carried between
 * calls. Building a binary model wrapper of a sub model uses the root's own package. Creating a
 * compatible wrapper binds the transformation to the target package rather than the source
 * wrapper's, and reverting binds it to the given package.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Only the methods
 * <ul>
 * <li>{@link #createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(MDFObject, boolean)}</li>
 * <li>{@link #createCompatibleBinaryModelWrapper(IBinaryModelWrapper, MDFObject, MDFOutermostPackage, Map, boolean)}</li>
 * <li>{@link #revert(IBinaryModelWrapper, IOutermostPackage, MDFObject)}</li>
 * </ul>
 *          should be used from outside this class.
 */
public class MDFDeltaModelReplaceTransformationWrapper {
  
 /**
  * includeTypeInformation is forwarded as is. The result pairs the binary wrapper with the open
  * association infos the transformation collected.
  */
 public static Pair<BinaryModelWrapper,Collection<IDeltamodelTransformation.OpenAssociationInfo>> createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(final MDFObject root, final boolean includeTypeInformation){
    MDFOutermostPackage mdfop = root.mdfGetOutermostPackage();
    MDFDeltaModelReplaceTransformation transformation = new MDFDeltaModelReplaceTransformation(mdfop);
    return transformation.createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(root,includeTypeInformation);
  }

  public static IResultStatus<BinaryModelWrapper> createCompatibleBinaryModelWrapper(IBinaryModelWrapper sourceBinaryModelWrapper,
      MDFObject rootOfSubModel, MDFOutermostPackage targetOutermostPackage,
      Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates, boolean addObjectsFragment) {
    MDFDeltaModelReplaceTransformation obj = new MDFDeltaModelReplaceTransformation(targetOutermostPackage);
    return obj.createCompatibleBinaryModelWrapper(sourceBinaryModelWrapper, rootOfSubModel, modifiableStates,
        addObjectsFragment);
  }

  public static IResultStatus<Object> revert(IBinaryModelWrapper subModel, IOutermostPackage<MDFObject> outermostPkg,
      MDFObject rootObject) {
    // The package passed in must be an MDFOutermostPackage, because the constructor needs that
    // type.
    MDFDeltaModelReplaceTransformation transformation = new MDFDeltaModelReplaceTransformation((MDFOutermostPackage) outermostPkg);
    return transformation.revert(subModel, rootObject);
  }

}
