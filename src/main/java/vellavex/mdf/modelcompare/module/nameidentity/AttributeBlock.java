/*
 * Matches model-2 candidates whose value for a named attribute, read with refGetValue, equals the
 * model-1 element's value. Subclasses override the getter to read another value. isIdentical reads
 * both values, treats two nulls as equal, and turns a failed read into a non-match.
 */
package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.CompareLoggingProviderProvider;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.ICompareLoggingProvider;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Attribute Name Identity block
 * 
 */
public class AttributeBlock extends AbstractNameIdentityFunctionBlock {

    /**
     * Used for refGetValue and the log message; subclasses pass null.
     */
    protected String _attributeName;

    public AttributeBlock(ICompareEnvironment compareEnvironment,
            String attributeName) {
        super(compareEnvironment);
        this._attributeName = attributeName;
    }

    /**
     * Way to compare {@link MDFObject}s equality by Attribute.
     * 
     * @param model1MdfObject
     * @param mdfObject
     */
    @Override
    public boolean isIdentical(MDFObject model1MdfObject, MDFObject mdfObject) {
        Object attributeValInModel1 = null;
        Object attributeValInModel2 = null;

        // Tracks which object is being read, so the log message names the meta class of the object
        // whose read failed.
        MDFObject _mdfObject = model1MdfObject;
        try {
            attributeValInModel1 = getAttributeValueForArtifact(model1MdfObject);
            _mdfObject = mdfObject;
            attributeValInModel2 = getAttributeValueForArtifact(mdfObject);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the read is logged under the attributeNotDefined
            // message when a logging service exists, and counts as no match.
            ICompareLoggingProvider log = CompareLoggingProviderProvider
                    .getCompareLoggingService();
            if (log != null) {
                log.addLoggingEntry(
                        null,
                        Messages.getString(
                                "AttributeBlock.attributeNotDefined",
                                _attributeName, _mdfObject.refMetaObject()),
                        null);
            }
            return false;
        } catch (CheckedIllegalAttributeException e) {
            // Subclass getters report failures this way, which skips logging.
            return false;
        }
        // Null equals only null. Two null values give true; null against "A" gives false.
        if (attributeValInModel1 == null) {
            if (attributeValInModel2 == null) {
                return true;
            }
            return false;
        }
        if (attributeValInModel1.equals(attributeValInModel2)) {
            return true;
        }
        return false;
    }

    protected Object getAttributeValueForArtifact(MDFObject mdfObject)
            throws CheckedIllegalAttributeException {
        return mdfObject.refGetValue(_attributeName);
    }

    /**
     * A checked wrapper that lets subclass getters report a failed read without triggering the log
     * entry.
     */
    public static class CheckedIllegalAttributeException extends Exception {

        private static final long serialVersionUID = 5848632675254852704L;

        public CheckedIllegalAttributeException(
                IllegalArgumentException ex) {
            super(ex);
        }

    }
}
