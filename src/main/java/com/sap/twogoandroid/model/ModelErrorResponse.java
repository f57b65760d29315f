/*
 * A response that holds only an error. The code is stored both on the response and on a new
 * ModelError that also gets the text.
 */
package com.sap.twogoandroid.model;

import com.sap.twogoandroid.content.DataAccessor;

public class ModelErrorResponse extends ModelResponse {
	
	public ModelErrorResponse(DataAccessor.ErrorCode ec, String errorText) {
		this.errorCode = ec;
		this.error = new ModelError();
		this.error.errorCode = ec;
		this.error.text = errorText;
	}

	@Override
	protected void fillTemplates() {
		// nothing to do
	}

}
