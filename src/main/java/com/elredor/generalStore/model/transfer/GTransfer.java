package com.elredor.generalStore.model.transfer;

import java.util.Collection;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Common methods independent from the type of transfer (data, model, document)
 *
 */
public interface GTransfer {

    boolean canBePasted(MDFObject element);

    boolean paste(MDFObject selObj);

    /**
     * Unlike the one-argument paste, this form also takes the collection of elements to be marked
     * as newly pasted.
     */
    boolean paste(MDFObject selObj, Collection<MDFObject> _elementsToMarkAsNewPasted);

    /**
     * @param element
     * @return set the parent back to dirty state otherwise set to <code>null</code>
     */
    MDFObject checkForChangingParent(MDFObject element);

    /**
     * @return List of newly transferred elements
     */
    List<MDFObject> getCreatedElements();
}
