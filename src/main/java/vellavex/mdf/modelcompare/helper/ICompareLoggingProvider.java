package vellavex.mdf.modelcompare.helper;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Collects messages of a comparison.
 */
public interface ICompareLoggingProvider {

    void addLoggingEntry(MDFObject object1, String message, MDFObject object2);
}
