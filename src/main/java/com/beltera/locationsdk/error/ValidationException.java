/*
 * SDK exception for validation failures, with or without a message.
 */
package com.beltera.locationsdk.error;

public class ValidationException extends SdkException {

	public ValidationException(final String message) {
		super(message);
	}

	public ValidationException() {
	}
}
