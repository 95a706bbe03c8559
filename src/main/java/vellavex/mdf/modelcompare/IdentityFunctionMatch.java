/*
 * Wraps a single object found as the counterpart of a compared object; the reference is fixed at
 * construction.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;

import ru.jallezo.mdf.ext.MDFObject;

public class IdentityFunctionMatch implements IIdentityFunctionMatch {

    private final MDFObject _match;

    public IdentityFunctionMatch(MDFObject match) {
        _match = match;
    }

    public MDFObject getMatch() {
        return _match;
    }
}
