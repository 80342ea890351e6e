/*
 * SDK exception whose message embeds the cause's toString(); the cause itself is not attached.
 */
package com.beltera.locationsdk.error;

public class PublicKeyMismatchException extends SdkException {

	public PublicKeyMismatchException(final Exception cause) {
		super("Public Key mismatch - Breach: " + cause.toString());

	}
}
