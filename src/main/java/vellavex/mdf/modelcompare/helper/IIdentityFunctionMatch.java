package vellavex.mdf.modelcompare.helper;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A match found by an identity function.
 */
public interface IIdentityFunctionMatch {

    MDFObject getMatch();
}
