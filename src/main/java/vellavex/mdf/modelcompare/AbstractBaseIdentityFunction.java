package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;

/**
 * Base of the identity functions; holds the environment of the comparison.
 */
public abstract class AbstractBaseIdentityFunction {

    protected ICompareEnvironment _compareEnvironment;

    public AbstractBaseIdentityFunction(ICompareEnvironment env) {
        _compareEnvironment = env;
    }
}
