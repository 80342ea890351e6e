package com.beltera.locationsdk.config;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Map;

import com.beltera.locationsdk.util.SdkUtils;

import unnamed.DeviceIdProvider;

/**
 * Contains the list of configurable options to configure LocationManager.
 */
public class LocationConfig {
    private Context context;

    private ErrorListener callback;
    private SslMode sslMode;

    private Map<String, String> extraParams;

    /**
     * Debug flag.
     */
    private boolean debug;

    /**
     * Server address
     */
    private String serverUrl;

    /**
     * Public key used for public key pinning
     */
    private String publicKey;

    /**
     * Subscriber Id
     */
    private String subscriberReferenceId;
    /**
     * Device Id
     * This is a unique identifier providing device specific identification support
     */
    private String deviceUniqueId;

    /**
     * App token
     */
    private String appToken;
    /**
     * Secondary token
     */
    private String secondaryToken;

    /**
     * License key, checked during initialization
     */
    private String licenseKey;

    /**
     * internal properties
     */
    private String sessionId;
    /**
     * Appended after each mandatory-field message so that each one ends its own line.
     */
    private final char lineSeparator = '\n';

    /**
     * Defaults: debug off and SSL_SECURED.
     */
    public LocationConfig() {
        resetDefaults();
    }

    /**
     * Sets the type of SSL connection. Defaults to SSL_SECURED.
     *
     * @param sslMode for configuring SSL connection
     */
    public void setSslMode(SslMode sslMode) {
        this.sslMode = sslMode;
    }

    /**
     * For setting server URL.
     *
     * @param serverUrl server endpoint
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Public key, required when sslMode is SSL_PUBLIC_KEY_PINNING.
     *
     * @param publicKey public key
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Runs the full validate(), which can generate and store a device id as a side effect.
     */
    public boolean isValid() {
        return validate().isEmpty();
    }

    /**
     * A null buffer is ignored.
     */
    private void appendMissing(StringBuffer mBuffer, String key) {
        if (mBuffer != null) {
            mBuffer.append(key + " is a mandatory field, it has not been provided");
            mBuffer.append(lineSeparator);
        }
    }

    private void resetDefaults() {
        this.setDebug(false);
        this.setSslMode(SslMode.SSL_SECURED);
    }

    public Context getContext() {
        return context;
    }

    public SslMode getSslMode() {
        return sslMode;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * @return subscriber reference id
     */
    public String getSubscriberReferenceId() {
        return subscriberReferenceId;
    }

    /**
     * @param subscriberId subscriber reference id
     */
    public void setSubscriberReferenceId(String subscriberId) {
        this.subscriberReferenceId = subscriberId;
    }

    /**
     * Gives the overridden device id, or a generated device uuid when none is set and a context is available
     *
     * @return device id
     */
    public String getDeviceUniqueId() {
        // The generated id is stored in the field, so later calls return the same value. Setting
        // null or "" makes the next call generate again, but only when a context is set.
        if (TextUtils.isEmpty(deviceUniqueId) && context != null) {
            //fetch device uuid instead
            DeviceIdProvider idProvider = new DeviceIdProvider(context);
            deviceUniqueId = idProvider.getDeviceUuid().toString();
        }
        return deviceUniqueId;
    }

    /**
     * To override the device id, otherwise a generated device uuid is used
     *
     * @param uniqueId device id
     */
    public void setDeviceUniqueId(String uniqueId) {
        this.deviceUniqueId = uniqueId;
    }

    /**
     * Gives the app token
     *
     * @return App Token
     */
    public String getAppToken() {
        return appToken;
    }

    /**
     * Sets the app token
     *
     * @param appToken App Token
     */
    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public ErrorListener getCallback() {
        return callback;
    }

    /**
     * Validates the configuration
     *
     * @return an empty string if validation succeeds, otherwise a message listing all configuration items that need to be fixed.
     */
    public String validate() {
        // Messages accumulate instead of stopping at the first problem. For example, with no
        // context and no server URL the text is "context is a mandatory field, it has not been
        // provided\nserver url is a mandatory field, it has not been provided\nInvalid server url
        // provided." followed directly by the next message.
        StringBuffer mBuffer = new StringBuffer();
        if (getContext() == null) {
            appendMissing(mBuffer, "context");
        }
        if (SdkUtils.isBlank(serverUrl)) {
            appendMissing(mBuffer, "server url");
        }

        // A blank URL yields both the missing message and this one. This message has no line
        // separator after it.
        if (!URLUtil.isValidUrl(serverUrl)) {
            mBuffer.append("Invalid server url provided.");
        }

        // publicKey is required only in pinning mode.
        if (getSslMode() == SslMode.SSL_PUBLIC_KEY_PINNING && SdkUtils.isBlank(publicKey)) {
            mBuffer.append("publicKey should be provided when connection type is PublicKeyPinning");
            mBuffer.append(lineSeparator);
        }
        if (callback == null) {
            appendMissing(mBuffer, "callbackObject");
        }
        if (SdkUtils.isBlank(getSessionId()) && (TextUtils.isEmpty("") || TextUtils.isEmpty(""))) {
            appendMissing(mBuffer, "sessionId");
        }
        if (SdkUtils.isBlank(getAppToken())) {
            appendMissing(mBuffer, "appToken");
        }
        if (SdkUtils.isBlank(getSubscriberReferenceId())) {
            appendMissing(mBuffer, "subscriberReferenceId");
        }
        // getDeviceUniqueId() generates an id when a context is set, so this fires only without a
        // context or when the generated value is blank.
        if (SdkUtils.isBlank(getDeviceUniqueId())) {
            appendMissing(mBuffer, "deviceUniqueId");
        }
        return mBuffer.toString();
    }

    /**
     * Set application context
     *
     * @param context Context of the calling activity
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Additional parameters.
     *
     * @param extraParams Key -> Value for each Additional parameter
     */
    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * @param callback listener receiving SDK errors and warnings
     */
    public void setCallback(ErrorListener callback) {
        this.callback = callback;
    }


    /**
     * Sets the debug flag.
     *
     * @param bool
     */
    public void setDebug(boolean bool) {
        this.debug = bool;
    }

    /**
     * @return secondaryToken
     */
    public String getSecondaryToken() {
        return secondaryToken;
    }

    /**
     * @return license key
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @param licenseKey
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Sets the secondary token
     *
     * @param token
     */
    public void setSecondaryToken(String token) {
        this.secondaryToken = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
    }

}
