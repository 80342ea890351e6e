/*
 * Base checked exception for the SDK errors, with or without a message.
 */
package com.beltera.locationsdk.error;

public class SdkException extends Exception {

	public SdkException(final String message) {
		super(message);
	}

	public SdkException() {
	}

}
