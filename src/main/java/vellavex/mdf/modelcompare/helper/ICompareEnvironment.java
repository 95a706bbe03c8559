/*
 * Contract for the comparison options that identity function blocks read. It extends Cloneable and
 * redeclares clone as public with this return type, so a caller can copy an environment and change
 * only the copy.
 */
package vellavex.mdf.modelcompare.helper;

import vellavex.mdf.modelcompare.IMetaClassAttributeInfoProvider;

public interface ICompareEnvironment extends Cloneable 
{

    public boolean isIgnoreContext();

    public boolean isIgnoreMetaClass();

    public void setIgnoreMetaClass(boolean ignoreMetaClass);

    public void setIgnoreContext(boolean ignore);

    public ICompareEnvironment clone();

    public void setJustRootCompare(boolean justRootCompare);

    public boolean isJustRootCompare();

    public boolean isRightToLeftCheck();

    public void setRightToLeftCheck(boolean rightToLeftcheck);

    public IMetaClassAttributeInfoProvider getMetaClassAttributeProvider();

}
