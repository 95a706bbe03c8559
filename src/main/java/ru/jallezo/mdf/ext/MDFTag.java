/*
 * Pairs each generation tag constant with its metamodel tag id, and looks up the constant back
 * from an id.
 */
package ru.jallezo.mdf.ext;

/**
 * Tags of a metamodel that steer generation. Each constant carries the tag id it has in the
 * metamodel.
 */
public enum MDFTag {
	/**
	 * Each id is the constant name in lower camel case, e.g. AUTO_VALUE_ID gives "autoValueId". No
	 * two ids are equal, so a lookup matches at most one constant.
	 */
	AUTO_VALUE_CREATION("autoValueCreation"),
	AUTO_VALUE_ID("autoValueId"),
	AUTO_VALUE_LAST_MODIFICATION("autoValueLastModification"),
	COMPLEX_TYPE("complexType"),
	CONTEXT_FREEZING_POINT("contextFreezingPoint"),
	FORCE_CONTAINED_TO_NON_VERSION_OBJECT("forceContainedToNonVersionObject"),
	FORCE_COPY_CONTEXT("forceCopyContext"),
	GENERIC_VERSION_OBJECT("genericVersionObject"),
	IGNORE_LOCK_STATE_FOR_REMOVE("ignoreLockStateForRemove"),
	INTERNAL("internal"),
	IS_NAME_ATTRIBUTE("isNameAttribute"),
	IS_ORDER_RELEVANT("isOrderRelevant"),
	LINKED_WITH("linkedWith"),
	MODEL_ROOT("modelRoot"),
	REQUIRES_CHECKIN("requiresCheckin"),
	REQUIRES_SHARED_LOCK("requiresSharedLock"),
	REUSEABLE("reuseable"),
	REUSE_UNIT("reuseUnit"),
	REUSE_UNIT_BOUNDARY_INTEGRATION("reuseUnitBoundaryIntegration"),
	REUSE_UNIT_BOUNDARY_INTEGRATION_OWNER("reuseUnitBoundaryIntegrationOwner"),
	REUSE_UNIT_CORE_INTEGRATION("reuseUnitCoreIntegration"),
	REUSE_UNIT_CORE_INTEGRATION_OWNER("reuseUnitCoreIntegrationOwner"),
	RU_AGGREGATION_CONTAINER("ruAggregationContainer"),
	RU_BOUNDARY_AGGREGATION("ruBoundaryAggregation"),
	RU_CORE_AGGREGATION("ruCoreAggregation"),
	SET_ATTRIBUTE_RETURN_VALUE("setAttributeReturnValue"),
	STRUCTURED_SYNC("structuredSync"),
	SYNC_CONTEXT_ONLY("syncContextOnly"),
	TYPE_OF("typeOf"),
	USE_RIGHT_OF_OPPOSITE_ROLE("useRightOfOppositeRole");

	private final String _tagId;

	private MDFTag(String tagId) {
		_tagId = tagId;
	}

	/**
	 * The tag id of this tag in the metamodel.
	 */
	public String getTagName() {
		// Differs from name(): for AUTO_VALUE_ID, name() gives "AUTO_VALUE_ID" while this gives
		// "autoValueId".
		return _tagId;
	}

	/**
	 * @throws IllegalArgumentException if no tag has this id
	 */
	public static MDFTag valueOfTagId(String tagId) {
		// Linear scan over all constants, with values() giving a fresh array on each call; for
		// "typeOf" the scan stops at TYPE_OF and returns it.
		for (MDFTag tag : values()) {
			// Compares case-sensitively, so "TypeOf" matches nothing. A null tagId also matches
			// nothing, because every id is a non-null literal, and falls through to the exception.
			if (tag._tagId.equals(tagId)) {
				return tag;
			}
		}
		throw new IllegalArgumentException("no MDFTag with tag id " + tagId);
	}
}
