/*
 * Unchecked exception for a value set on a protected MDF object that was refused; getMessage
 * appends detail built only when it is called, from the object's name, type and checkout status at
 * that moment.
 */
package com.elredor.generalStore.model;

import vellavex.log.Log;

import javax.jmi.model.MofClass;

import almeRel.CheckoutStatusObject;

import ru.jallezo.mdf.ext.MDFObject;

public class GIllegalModelAccessException extends RuntimeException
{
	private static final long serialVersionUID = -6564356686620595571L;
	
	private static final String ERROR_MESSAGE = "Set a value on an object " +
				"({3}::{4}) (UUID={0}, ID={1}) of type {2} could not be performed. " +
				"The object is not checked out or new. " +
			    "(OBID={5}, isLocked={6}, isSharedLocked={7}, " +
			    "isCheckedOut={8}, isCheckedOutInDB={9}))";

	private MDFObject _protectedObject;
	
	public GIllegalModelAccessException(String message, MDFObject protectedObject)
	{
		super(message);
		_protectedObject = protectedObject;
	}
	
    public GIllegalModelAccessException(String message, MDFObject protectedObject, Throwable cause)
    {
    	super(message, cause);
		_protectedObject = protectedObject;
    }
    
	@Override
	public String getMessage()
    {
    	// This fallback is kept when the object is null or already removed from the model.
    	String consMessg = "no information about the object which violates the constrain.";
    	
    	if(_protectedObject != null && !_protectedObject.refIsRemoved())
    	{
        	String objectName = null;
        	IModelBridge bridge = _protectedObject.mdfGetOutermostPackage().getBridge();
        	
    		// The name stays this placeholder unless the outermost package has a bridge to look it
    		// up.
    		objectName = "<<anonym(no bridge)>>";
    		if (bridge != null) 
    			objectName = bridge.getNameOfElement(_protectedObject);    	

	    	String className = null;
	    	
	    	try
	    	{
	    		className = ((MofClass)_protectedObject.refMetaObject()).getName();
	    	}
	    	catch (Exception e)
	    	{
	    		className = "<<no type>>";
	    	}
	    	// The protected object is cast to CheckoutStatusObject, so the detail needs it to
	    	// implement that type.
	    	CheckoutStatusObject stat=(CheckoutStatusObject) _protectedObject;
	    	consMessg = buildViolationDetail(objectName, className, stat);
    	}
    	
		return super.getMessage() + " " + consMessg;
    }

	private String buildViolationDetail(String objectName, String className,
			CheckoutStatusObject stat) {
		// The array order fills placeholders {0} to {9}: UUID, XMI id, interface class, name,
		// class name, then the primary key and the four lock and checkout flags, each as a string.
		return Log.formatString(
			    ERROR_MESSAGE,
			    new Object[] { _protectedObject.mdfGetUUID(),
			    	_protectedObject.mdfGenXmiId(),
			    	_protectedObject.mdfGetInterfaceClass(),
			    	objectName,
			    	className,
			    	stat.getPrimaryKey() + "",
			    	stat.isLocked() + "",
			    	stat.isSharedLocked() + "",
			    	stat.isCheckedout() + "",
			    	stat.isCheckedoutInDatabase() + ""}); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public MDFObject getProtectedObject() {
		return _protectedObject;
	}
}
