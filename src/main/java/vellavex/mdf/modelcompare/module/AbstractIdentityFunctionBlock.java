/*
 * Base of a chain of blocks, each narrowing the model-2 candidates for one model-1 element.
 * calculateBlock runs the subclass's calculateIdentityMatches, or passes the candidates through
 * unchanged when isValidFunctionBlock rejects the element. A single remaining candidate that
 * passes the reverse check is returned. Otherwise the remaining candidates go to the block set
 * through setNext. The chain yields null when no candidates remain or no next block exists.
 */
package vellavex.mdf.modelcompare.module;

import vellavex.mdf.modelcompare.AbstractBaseIdentityFunction;
import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.IdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Base function block of a chain of identity function blocks.
 * 
 * 
 */
public abstract class AbstractIdentityFunctionBlock extends
        AbstractBaseIdentityFunction implements IIdentityFunctionBlock {

    /**
     * Null marks the end of the chain.
     */
    protected IIdentityFunctionBlock _next;

    public AbstractIdentityFunctionBlock(ICompareEnvironment env) {
        super(env);

    }

    public Collection<IIdentityFunctionMatch> calculateBlock(
            IIdentityFunctionModelInfo nextModelInfo) {

        Collection<MDFObject> _informationForNextBlock = null;
        // When false, this block is skipped and the model-2 candidates pass through as they are.
        boolean valid = isValidFunctionBlock(nextModelInfo.getModel1MdfObject());
        if (valid) {
            _informationForNextBlock = ModelCompareUtil
                    .buildMDF(calculateIdentityMatches(nextModelInfo));
        } else {
            _informationForNextBlock = nextModelInfo.getModel2();
        }
        
        // Null or empty candidates end the chain with null; later blocks are not tried.
        if (_informationForNextBlock != null) {
            if (_informationForNextBlock.size() > 0) {
                // exactly one valid match, return result
                if (!isJustFiltering() && _informationForNextBlock.size() == 1 && ModelCompareUtil
                        .isValidMatch(nextModelInfo, 
                                _informationForNextBlock.iterator().next(), _compareEnvironment)
                    ) {
                    // Example: three candidates reach a name block and one has the same name; if
                    // matching that one back against model 1 leads to the same model-1 object, it
                    // is returned.
                    return ModelCompareUtil.build(_informationForNextBlock);
                }
                // otherwise pass the remaining candidates to the next block, if any
                IIdentityFunctionBlock next = getNext();
                if (next != null) {
                    // The next block sees the same model-1 element and model 1, but only the
                    // narrowed candidates.
                    IIdentityFunctionModelInfo nextModelInfoNew = new IdentityFunctionModelInfo(
                            nextModelInfo.getModel1MdfObject(),
                            nextModelInfo.getModel1(),
                            _informationForNextBlock);
                    return next.calculateBlock(nextModelInfoNew);
                }                
            }
        }
        // Also reached when candidates remain but no next block is set, including a filtering
        // block's lone survivor.
        return null;
    }

    /**
     * Calculate the match for this block.
     * 
     * @param nextModelInfo
     *            Element to find match for and list of comparison modelelements.
     * @return valid matches
     */
    protected abstract Collection<IIdentityFunctionMatch> calculateIdentityMatches(
            IIdentityFunctionModelInfo nextModelInfo);

    /**
     * Returns true by default; override it to skip this block for some elements.
     */
    protected boolean isValidFunctionBlock(MDFObject model1MdfObject) {
        return true;
    }

    /**
     * @param _next
     *            the _next to set
     */
    public void setNext(IIdentityFunctionBlock _next) {
        this._next = _next;
    }

    /**
     * @return the _next
     */
    public IIdentityFunctionBlock getNext() {
        return _next;
    }

    /**
     * Returning true disables the early return, so this block's survivors always go on to the next
     * block.
     */
    protected boolean isJustFiltering() {
        return false;
    }
}
