package ru.jallezo.mdf.impl;

import vellavex.mdf.modification.ModifiableState;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * Runtime helpers for the container classes in other packages.
 */
public final class _MDFInternalUtil {

    /**
     * A change of the instances of a reused container changes the reuse of their roots. While
     * check-in states and locks are ignored, a root that is not checked out is recorded as missing
     * its check-out, as for objects that lost their type.
     */
    public static void evaluateAndAddMissingArtifactStatesForReuse(MDFOutermostPackageImpl repository, MDFObject root) {
        if (repository._ignoreCheckInStatedAndLocksResult != null && root != null && !root.mdfIsCheckedOut()
                && !repository._ignoreCheckinStatesInStorageForIllegalChanges) {
            repository._ignoreCheckInStatedAndLocksResult.registerState(MDFObjectWrapper.wrap(root),
                    ModifiableState.CHECKED_OUT);
        }
    }
}
