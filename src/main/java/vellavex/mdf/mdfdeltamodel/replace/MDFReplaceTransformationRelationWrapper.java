package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.utilities.collections.MultiValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wrapper class to have in one object a source of an object and its relations
 * to links objects(=targets)
 * 
 */
public class MDFReplaceTransformationRelationWrapper {

	/**
	 * One source object with any number of targets per feature name.
	 */
	private MDFObject _source;
	private MultiValueMap<String, MDFObject> relationTargets;

	/**
	 * This constructor stores the first target without a duplicate check.
	 */
	public MDFReplaceTransformationRelationWrapper(MDFObject source, String featureName, MDFObject target) {
		this.relationTargets = new MultiValueMap<>();
		_source = source;
		relationTargets.put(featureName, target);
	}
	
	public MDFReplaceTransformationRelationWrapper(MDFObject source) {
		this.relationTargets = new MultiValueMap<>();
		_source = source;
	}

	public MDFObject getSource() {
		return _source;
	}


	public Collection<String> getRoleNames() {
		return relationTargets.keySet();
	}

	/**
	 * adds a relation target if it is not yet present
	 * 
	 * @param featureName
	 * @param link
	 */
	public void addRelation2Target(String featureName, MDFObject link) {
		if (relationTargets.get(featureName).contains(link) == false)
			relationTargets.put(featureName, link);
	}

	/**
	 * @param featureName
	 * @return targets of relations (links) for the given feature name
	 */
	public List<MDFObject> getTargetsOfRelation(String featureName) {
		// Returns a copy, so callers may change the list without touching the wrapper.
		return new ArrayList<MDFObject>(relationTargets.get(featureName));
	}
}
