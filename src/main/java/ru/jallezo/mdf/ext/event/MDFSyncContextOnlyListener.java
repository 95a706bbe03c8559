package ru.jallezo.mdf.ext.event;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.utilities.Pair;

/**
 * Hears about artifacts synchronized in their context only and about artifacts moved in their
 * context.
 */
public interface MDFSyncContextOnlyListener {

	void contextOnlySyncOccured(List<MDFObject> artifacts);

	void moveInContext(List<Pair<MDFObject, MDFObject>> artifactsMovedPlusCopy);
}
