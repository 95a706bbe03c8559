/*
 * Reduces the relations of deleted objects to the targets recorded for them in the given relation
 * wrappers. For each deleted object, the first wrapper whose source equals it is used, and objects
 * without one are left untouched. Each String reference role is then compared: collection features
 * lose the elements not recorded as targets, and single-valued features are set to null when their
 * value is not recorded.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;

public class DeleteDeletedRelationsHandler {

	public static void deleteDeletedRelations(Collection<MDFReplaceTransformationRelationWrapper> mofEdges,
			Collection<MDFObject> deletedObjects) {
		// remove relations in target that do no longer exist in source
		for (MDFObject deletedObject : deletedObjects) {
			// find object edges in target object to source relations
			MDFReplaceTransformationRelationWrapper objectEdgesToDelete = null;
			for (MDFReplaceTransformationRelationWrapper wrapper : mofEdges) {
				if (wrapper.getSource().equals(deletedObject)) {
					objectEdgesToDelete = wrapper;
					break;
				}
			}

			if (objectEdgesToDelete != null) {
				Collection<?> referenceRoles = MDFObjectUtil.getAllReferenceRoleNames(deletedObject);
				for (Object object : referenceRoles) {
					if (object instanceof String) {
						String featureName = (String) object;
						Object featureValue = deletedObject.mdfGetValue(featureName);
						List<MDFObject> targetsOfEdge = objectEdgesToDelete.getTargetsOfRelation(featureName);

						/*
						 * delete relations or reduce relations to those that
						 * exist now in source
						 */
						if (isCollectionFeature(deletedObject, featureName)) {
							// Elements are gathered first and removed afterwards, since removing
							// while iterating featureValues would disturb the iteration. They are
							// removed from the collection mdfGetValue returned, and they must be
							// MDFObjects for the cast.
							Collection<MDFObject> objectsToRemove = new ArrayList<>();
							/*
							 * check if current value is not an element of target
							 * collection, remove this element
							 */
							if (featureValue instanceof Collection<?>) {
								Collection<?> featureValues = (Collection<?>) featureValue;
								for (Object value : featureValues) {
									if (!(targetsOfEdge.contains(value))) {
										objectsToRemove.add((MDFObject) value);
									}
								}
								for (MDFObject objectToRemove : objectsToRemove) {
									featureValues.remove(objectToRemove);
								}
							}
						} else {
							if (!targetsOfEdge.contains(featureValue))
								deletedObject.mdfSetValue(featureName, null);
						}
					}
				}
			}
		}
	}
	
	private static boolean isCollectionFeature(MDFObject obj, String featureName) {
		MDFFeaturedImpl featured = (MDFFeaturedImpl) obj;
		Class<?> featureType = featured.mdfGetFeatureType(featureName);
		// Only the exact declared types List, Set and Collection count as collections. Any other
		// type, including concrete collection classes, is treated as single-valued.
		return featureType == List.class || featureType == Set.class || featureType == Collection.class;
	}
}
