package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.dataengine.interfaces.IErrorResult;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Implements the IErrorResult interface and encapsulates details of an error from DSI.
 */
public class DSIErrorResult implements IErrorResult {
	private ErrorException m_error = null;
	
	/**
	 * Constructs a DSIErrorResult object using the specified SQL State,
	 * vendor code and message.
	 * 
	 * @param sqlState the SQL State of the error
	 * @param errorCode the vendor code of the error
	 * @param message the error message
	 */
    public DSIErrorResult(String sqlState, int errorCode, String message)
    {
    	m_error = new ErrorException(message, sqlState, errorCode);
    }
    
    /**
     * Constructs a DSIErrorResult object using a caught ErrorException object. 
     * 
     * @param ex the caught error.
     */
    public DSIErrorResult(ErrorException ex)
    {
    	m_error = ex;
    }
    
    /**
     * Gets the Error object from the Connection/Statement
     * created upon error.
     * @return An ErrorException object.
     */
    @Override
    public ErrorException getError()
    {
    	return m_error;
    }
}
