package com.elredor.generalStore.model.transfer;

import java.util.List;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Transfer of model elements
 *
 */
public interface GModelTransfer extends GTransfer {

    void setConfig(IGModelTransferConstrains config);

    void setPostActions(IGCopyMovePostActions[] aTransactionsPerObjectsArr);

    /**
     * 
     * @param isImport
     *            if this is <code>true</code>, uuids and xmiids in the transfer will be set to
     *            empty
     */
    void setIsImport(boolean isImport);

    /**
     * After setIsImport(true), the uuids in the transfer are set to empty, as its own doc states.
     * Entries here then need not match any local element.
     */
    List<String> getUUIDsOfElementsInTransfer();

    /**
     * Set this to true when data is imported from File
     * 
     * Prevents checking if local element with same UUID exists
     */
    void setIsFileMode(boolean b);

    /**
     * if enabled, missing objects in the transfer excerpt will be ignored
     * 
     * use this only for rare usecases, since only objects with one element difference can be
     * repaired like this
     * 
     * @param importPartly
     */
    void setImportPartly(boolean importPartly);

    /**
     * if true user can choose if new UUID or old UUID will be taken for moving element
     * 
     * @param selected
     */
    void setIsCreateNewUUID(boolean selected);

    MDFOutermostPackage getOrigOutermostPackage();
}
