/*
 * Matches candidates by equal mdfGetName values through AttributeBlock's comparison. A failed read
 * becomes CheckedIllegalAttributeException, so it counts as no match without a log entry.
 */
package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Name Identity block
 * 
 */
public class NameBlock extends AttributeBlock {

    public NameBlock(ICompareEnvironment compareEnvironment) {
        super(compareEnvironment, null);
    }

    @Override
    protected Object getAttributeValueForArtifact(MDFObject mdfObject)
            throws CheckedIllegalAttributeException {
        try {
            return mdfObject.mdfGetName();
        } catch (IllegalArgumentException ex) {
            throw new CheckedIllegalAttributeException(ex);
        }

    }

}
