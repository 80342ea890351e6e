/*
 * Signals a missing or invalid SDK configuration; SdkConfig throws it with validation details.
 */
package com.beltera.locationsdk.error;

public class ConfigurationException extends SdkException {

	public ConfigurationException(final String message) {
		super(message);
	}

	public ConfigurationException() {
	}
}
