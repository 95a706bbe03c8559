package vellavex.mdf.modelcompare.module;

import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;

import java.util.Collection;

/**
 * A block of a chain of identity functions.
 */
public interface IIdentityFunctionBlock {

    /**
     * @return the single match, or <code>null</code> if none is found
     */
    Collection<IIdentityFunctionMatch> calculateBlock(IIdentityFunctionModelInfo modelInfo);
}
