/*
 * Unchecked exception for a connection between two MDF objects; it keeps both ends and their role
 * names so the message can name them.
 */
package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

public class GIllegalMDFConnectionException extends RuntimeException
{
    private MDFObject _source;
    private String _sourceRole;
    private String _referenceRole;
    private MDFObject _reference;

    public GIllegalMDFConnectionException(String message, MDFObject source, String sourceRole, String referenceRole, MDFObject reference)
    {
        super(message);
        _source = source;
        _sourceRole = sourceRole;
        _referenceRole = referenceRole;
        _reference = reference;
    }

    @Override
    public String getMessage()
    {
        // Each end is named by its element name and its UUID/XMI id pair, joined in the form
        // source via sourceRole -> referenceRole to reference.
        String message = super.getMessage();
        return message + ": source = " + _source.refGetElementName() + " (" + _source.getUUID() + "/" + _source.getXMIID() +") via " + _sourceRole + " -> " + _referenceRole + " to " +  _reference.refGetElementName() + " (" + _reference.getUUID() + "/" + _reference.getXMIID() + ")";
    }

}
