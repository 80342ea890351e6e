/*
 * Checked SDK exception whose message is always the fixed text set here.
 */
package com.beltera.locationsdk.error;

public class ConnectorIdNullException extends SdkException {

	public ConnectorIdNullException() {
		super("Connector Id is Null");
	}

}
