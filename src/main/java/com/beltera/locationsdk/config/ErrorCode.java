/*
 * Lists the conditions the location SDK reports, each with a readable default text. setMessage
 * replaces the text of one constant. Enum constants are shared across the whole process, so every
 * later getMessage caller sees the replacement.
 */
package com.beltera.locationsdk.config;

/**
 * Errors and warnings the SDK reports to its ErrorListener. A message set with setMessage (the
 * server's messageCode) is given in place of the readable default until it is set again.
 */
public enum ErrorCode {
    CC_ACTION_INITIALIZING_SDK("The location SDK is not initialized yet."),
    CC_ONDOT_SESSION_EXPIRED("The session has expired."),
    CC_API_ERROR("The server could not process the request."),
    CC_LOCATION_DISABLED("Location is disabled or its permission is not granted."),
    CC_DEVICE_NOT_PRIMARY("This device is not the primary device of the user."),
    CC_SERVER_NOT_REACHABLE("The server could not be reached."),
    CC_AUTH_CONNECTION_WARNING("SSL certificate checks are bypassed; do not use this mode in production."),
    CC_USE_UNIQUE_DEVICEID_WARNING("A unique device id is in use; make sure it identifies this device only."),
    CC_NETWORK_NOT_REACHABLE("No network connection is available."),
    CC_SERVER_INTERNAL_ERROR("The location update failed on the server.");

    private final String defaultMessage;
    /**
     * Volatile, so a message set on one thread is seen by getMessage on another. Null means the
     * default text is used.
     */
    private volatile String message;

    ErrorCode(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public String getMessage() {
        return message != null ? message : defaultMessage;
    }

    /**
     * Passing null brings back the default text.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
