package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Chooses the rich texts to collect.
 */
public interface IRichTextFilter {

    boolean addRichText(MDFObject object, String attributeName, MDFRichText richText);
}
