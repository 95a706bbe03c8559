/*
 * Keeps candidates whose Java class is assignable to the configured class, provided the model-1
 * element's class is assignable too. As a filtering block, it hands its survivors to the next
 * block instead of returning a lone match.
 */
package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filtering block keeping elements whose class is assignable to a given class.
 * 
 */
public class ParametrizedMetaClassNameBlock extends AbstractNameIdentityFunctionBlock {

    private Class<?> metaClass;

    public ParametrizedMetaClassNameBlock(ICompareEnvironment compareEnvironment, Class<?> assignableFromClass)
    {
        super(compareEnvironment);
        metaClass = assignableFromClass;
    }

    @Override
    protected boolean isIdentical(MDFObject model1MdfObject,
            MDFObject mdfObject) {
        Class<? extends MDFObject> cl1 = model1MdfObject.getClass();
        Class<? extends MDFObject> cl2 = mdfObject.getClass();
        
        // Both classes must pass. If the model-1 element fails, every candidate is rejected and
        // the chain ends with null.
        if(metaClass.isAssignableFrom(cl1) && metaClass.isAssignableFrom(cl2))
        {
            return true;
        }
        return false;
    }
    
    protected boolean isJustFiltering()
    {
        return true;
    }

}
