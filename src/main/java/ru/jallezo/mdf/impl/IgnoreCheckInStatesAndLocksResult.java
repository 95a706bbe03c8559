package ru.jallezo.mdf.impl;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import vellavex.mdf.modification.ModifiableState;

/**
 * What was collected while check-in states and locks were ignored: the states artifacts lack for
 * their changes, the changes themselves, and the wrappers registered meanwhile (by UUID).
 */
public class IgnoreCheckInStatesAndLocksResult implements IIgnoreCheckInStatesAndLocksResult {

	private final Map<MDFObjectWrapper, EnumSet<ModifiableState>> _missingArtefactsStates = new HashMap<MDFObjectWrapper, EnumSet<ModifiableState>>();
	private final Map<MDFObjectWrapper, List<IAttributeValue>> _changeAttributes = new HashMap<MDFObjectWrapper, List<IAttributeValue>>();
	private final Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> _changeRelations = new HashMap<MDFObjectWrapper, Map<String, List<IRelationChange>>>();
	private final Set<MDFObjectWrapper> _reusedArtefactSet = new HashSet<MDFObjectWrapper>();
	private final Map<String, String> _changedUUIDMap = new HashMap<String, String>();
	private final Map<String, String> _changedXMIIDMap = new HashMap<String, String>();
	private final Map<String, MDFObjectWrapper> _wrappers = new HashMap<String, MDFObjectWrapper>();

	/**
	 * Records that the artifact lacks the state for a change made.
	 */
	public void registerState(MDFObjectWrapper artifact, ModifiableState state) {
		EnumSet<ModifiableState> states = _missingArtefactsStates.get(artifact);
		if (states == null) {
			_missingArtefactsStates.put(artifact, EnumSet.of(state));
		} else {
			states.add(state);
		}
	}

	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
		_wrappers.put(mdfObjectWrapper.getArtifact().mdfGetUUID(), mdfObjectWrapper);
	}

	/**
	 * @param uuid the UUID of the wrapped artifact
	 */
	@Override
	public MDFObjectWrapper getMDFObjectWrapper(String uuid) {
		return _wrappers.get(uuid);
	}

	public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
		return _changeAttributes;
	}

	public Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations() {
		return _changeRelations;
	}

	public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates() {
		return _missingArtefactsStates;
	}

	public Set<MDFObjectWrapper> getReusedArtefactSet() {
		return _reusedArtefactSet;
	}

	public Map<String, String> getChangedUUIDMap() {
		return _changedUUIDMap;
	}

	public Map<String, String> getChangedXMIIDMap() {
		return _changedXMIIDMap;
	}

	/**
	 * Drops the missing states that no longer apply: those of removed artifacts, and CHECKED_OUT
	 * of artifacts that are checked out by now.
	 */
	@Override
	public void validateMissingStates() {
		for (Iterator<Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>>> it = _missingArtefactsStates.entrySet().iterator(); it.hasNext();) {
			Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry = it.next();
			if (entry.getKey().getArtifact().mdfIsCheckedOut()) {
				entry.getValue().remove(ModifiableState.CHECKED_OUT);
			}
			if (entry.getKey().getArtifact().refIsRemoved() || entry.getValue().isEmpty()) {
				it.remove();
			}
		}
	}
}
