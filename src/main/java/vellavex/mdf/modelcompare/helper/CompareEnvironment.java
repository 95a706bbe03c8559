/*
 * Holds the options that a model comparison reads: four boolean switches, all false unless a
 * constructor or setter changes them, and a meta-class attribute provider. Only the provider
 * constructor sets the provider. clone makes a shallow copy through Object.clone, so the copy
 * shares the same provider object. ModelCompareUtil.isValidMatch clones an environment and turns
 * on justRootCompare and rightToLeftCheck in the copy, leaving the caller's environment unchanged.
 */
package vellavex.mdf.modelcompare.helper;

import vellavex.log.Log;
import vellavex.mdf.modelcompare.IMetaClassAttributeInfoProvider;

public class CompareEnvironment implements ICompareEnvironment {

    private boolean                        ignoreContext        = false;

    private boolean                        ignoreMetaClass      = false;

    private boolean                        justRootCompare      = false;

    private boolean                        rightToLeftCheck     = false;

    /**
     * Stays null unless the provider constructor is used, since no setter exists.
     */
    private IMetaClassAttributeInfoProvider metaClassAttributeProvider;

    public CompareEnvironment()
    {
        super();
    }

    public CompareEnvironment(boolean ignoreContext)
    {
        super();
        this.ignoreContext = ignoreContext;
    }

    /**
     * Leaves every flag at false.
     */
    public CompareEnvironment(
            IMetaClassAttributeInfoProvider inMetaClassAttributeProvider)
    {
        this.metaClassAttributeProvider = inMetaClassAttributeProvider;
    }

    public boolean isIgnoreContext()
    {
        return ignoreContext;
    }

    public void setIgnoreContext(boolean ignoreContext)
    {
        this.ignoreContext = ignoreContext;
    }

    public boolean isIgnoreMetaClass()
    {
        return ignoreMetaClass;
    }

    public void setIgnoreMetaClass(boolean ignoreMetaClass)
    {
        this.ignoreMetaClass = ignoreMetaClass;
    }

    public ICompareEnvironment clone()
    {
        ICompareEnvironment cloneEnv = null;
        try
        {
            // Works because the class is Cloneable through ICompareEnvironment.
            cloneEnv = (ICompareEnvironment) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // On failure the exception is logged and null is returned, so callers would receive
            // null.
            Log.logException("", e);
        }
        return cloneEnv;
    }

    public boolean isJustRootCompare()
    {
        return justRootCompare;
    }

    public void setJustRootCompare(boolean justRootCompare)
    {
        this.justRootCompare = justRootCompare;
    }

    public boolean isRightToLeftCheck()
    {
        return rightToLeftCheck;
    }

    /**
     * When true, isValidMatch returns true at once, which stops the reverse check from starting
     * another reverse check.
     */
    public void setRightToLeftCheck(boolean rightToLeftCheck)
    {
        this.rightToLeftCheck = rightToLeftCheck;
    }

    public IMetaClassAttributeInfoProvider getMetaClassAttributeProvider()
    {
        return metaClassAttributeProvider;
    }    
}
