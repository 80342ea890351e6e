/*
 * Checked location error that extends Exception directly, so catching SdkException does not catch
 * it.
 */
package com.beltera.locationsdk.error;

public class LocationException extends Exception{

    public LocationException(final String message) {
        super(message);
    }

    public LocationException() {
    }
}
