/*
 * Matches candidates whose context name equals the model-1 element's, using AttributeBlock's
 * comparison. The attribute name is null because the value comes from mdfGetContextName.
 */
package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Context Name Identity block
 * 
 */
public class AliasNameBlock extends AttributeBlock {

    public AliasNameBlock(ICompareEnvironment compareEnvironment) {
        super(compareEnvironment, null);
    }

    @Override
    protected Object getAttributeValueForArtifact(MDFObject mdfObject)
            throws CheckedIllegalAttributeException {
        try {
            return mdfObject.mdfGetContextName();
        } catch (IllegalArgumentException ex) {
            // Wrapping makes isIdentical treat a failed read as no match without a log entry.
            throw new CheckedIllegalAttributeException(ex);
        }

    }

}
