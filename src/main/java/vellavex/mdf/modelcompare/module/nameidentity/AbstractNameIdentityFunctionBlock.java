/*
 * Implements the match step as a filter. It keeps, in iteration order, each model-2 candidate for
 * which isIdentical holds against the model-1 element. Subclasses supply the comparison rule.
 */
package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.AbstractIdentityFunctionBlock;

import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract Block for matching elements by some name depending attribute.
 * 
 */
public abstract class AbstractNameIdentityFunctionBlock extends
        AbstractIdentityFunctionBlock {

    public AbstractNameIdentityFunctionBlock(ICompareEnvironment env) {
        super(env);
    }

    @Override
    protected Collection<IIdentityFunctionMatch> calculateIdentityMatches(
            IIdentityFunctionModelInfo info) {
        Collection<MDFObject> res = new ArrayList<MDFObject>();
        MDFObject mdfObject1 = info.getModel1MdfObject();
        for (MDFObject mdfObject2 : info.getModel2()) {
            if (isIdentical(mdfObject1, mdfObject2)) {
                res.add(mdfObject2);
            }
        }
        // Empty when nothing matches, which makes calculateBlock end the chain with null.
        return ModelCompareUtil.build(res);
    }

    protected abstract boolean isIdentical(MDFObject mdfObject1,
            MDFObject mdfObject2);

}
