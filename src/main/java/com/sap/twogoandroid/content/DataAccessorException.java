/*
 * Wraps a ModelResponse in an unchecked exception so that DataAccessor failures carry their error
 * code and text up to callers. Constructors either keep a given response or build a
 * ModelErrorResponse from an ErrorCode and text. getErrorCode and getMessage read back from that
 * response, falling back to APP_NONE or an empty message when it is null.
 */
package com.sap.twogoandroid.content;

import com.sap.twogoandroid.model.ModelError;
import com.sap.twogoandroid.model.ModelErrorResponse;
import com.sap.twogoandroid.model.ModelResponse;

/**
 * Exception thrown in the DataAccessor. See
 * {@link DataAccessor.ErrorCode} for individual cases.
 */
public class DataAccessorException extends RuntimeException
{
	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * May be null when a caller passes null to a response-taking constructor; both readers below
	 * check for that.
	 */
	public final ModelResponse response;
	
	public DataAccessorException(ModelResponse response)
	{
		this.response = response;
	}
	
	public DataAccessorException(ModelResponse response, Exception e)
	{
		super(e);
		this.response = response;
	}
	
	public DataAccessorException(DataAccessor.ErrorCode errorCode, String errorText)
	{
		super(errorText);
		this.response = new ModelErrorResponse(errorCode, errorText);
	}
	
	public DataAccessorException(DataAccessor.ErrorCode errorCode, String errorText, Exception e)
	{
		super(errorText, e);
		this.response = new ModelErrorResponse(errorCode, errorText);
	}
	
	public DataAccessor.ErrorCode getErrorCode()
	{
		return response != null ? response.errorCode : DataAccessor.ErrorCode.APP_NONE;
	}
	
	@Override
	public String getMessage()
	{
		// With a null response this returns an empty string, not the text or cause handed to the
		// superclass.
		String message = "";
		if (response != null)
		{
			message += response.errorCode + ": " + response.getErrorText();
			ModelError error = response.getError();
			if (error != null)
			{
				message += "\n" + error.toString();
			}
		}
		return message;
	}
	
	/**
	 * Get the exception's error code or APP_NONE if the exception isn't a DataAccessorException
	 */
	public static DataAccessor.ErrorCode getErrorCode(Exception e)
	{
		return (e instanceof DataAccessorException)
				? ((DataAccessorException) e).getErrorCode()
				: DataAccessor.ErrorCode.APP_NONE;
	}
	
}
