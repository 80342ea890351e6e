/*
 * SDK exception whose message embeds the cause's toString(); the cause itself is not attached.
 */
package com.beltera.locationsdk.error;

public class HttpsSchemeException extends SdkException {

	public HttpsSchemeException(final Exception cause) {
		super("Unable to create HTTPS scheme http client : " + cause.toString());

	}
}
