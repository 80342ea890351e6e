/*
 * Bridges Cordova calls from JavaScript to a location-monitoring SDK and to an OverAppBrowser
 * view. execute matches the action name and dispatches it. Initialize parses a JSON configuration,
 * checks its required strings and builds the location manager. Start and stop drive that manager,
 * and open, resize and close work on the browser. Each call stores its CallbackContext in a shared
 * field, so errors the SDK later reports through onErrors go to the callback of the most recent
 * call. The open action passes the config built by initialize, which stays null until initialize
 * has run.
 */
package cordova.plugin.ondot;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beltera.locationsdk.config.ErrorListener;
import com.beltera.locationsdk.config.LocationConfig;
import com.beltera.locationsdk.config.CCLocationManager;
import com.beltera.locationsdk.config.SslMode;
import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.SdkException;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCLocationSDK extends CordovaPlugin implements ErrorListener {

    private Context context;
    private CCLocationManager locationManager;
    private CallbackContext callbackContext;
    private LocationConfig config;
    private OverAppBrowser browser;
    
    /**
     * These are the strings that execute compares with the incoming action name. A name that
     * matches none of the compared ones makes execute return false.
     */
    private static class Actions {
        public static String pingAction = "pingPlugin";
        public static String initializeAction = "initializeSDKWithConfigurations";
        public static String startMonitoringAction = "startMonitoringLocation";
        public static String stopMonitoringAction = "stopMonitoringLocation";
        public static String openWebViewAction = "openWebView";
        public static String openAction = "open";
        public static String closeAction = "close";
        public static String resizeAction = "resize";

    }


    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Saved before dispatch so that the helper methods and any SDK error callback report to
        // this call.
        this.callbackContext = callbackContext;

        if(action.equals(Actions.pingAction)) {
            // getString throws JSONException when the index is missing, and that exception
            // propagates out of execute.
            String message = data.getString(0);
            this.echo(message, callbackContext);
            return true;
        } else if (action.equals(Actions.initializeAction)) {
            String configuration = data.getString(0);
            initializeSdk(configuration);
            return true;
        } else if (action.equals(Actions.startMonitoringAction)) {
            // The argument is required but not used
            data.getString(0);
            startMonitoring(callbackContext);
            return true;
        } else if (action.equals(Actions.stopMonitoringAction)) {
            // The argument is required but not used
            data.getString(0);
            stopMonitoring(callbackContext);
            return true;
        } else if(action.equals(Actions.openAction)) {
            // Open expects six string arguments in this order: url, x, y, width, height and
            // target.
            String url = data.getString(0);
            String x = data.getString(1);
            String y = data.getString(2);
            String width = data.getString(3);
            String height = data.getString(4);
            String target = data.getString(5);
            // The config passed here is whatever the last initialize call built.
            openWebView(url, x, y, width, height, target, config);
            return true;
        } else if(action.equals(Actions.resizeAction)) {
            String x = data.getString(0);
            String y = data.getString(1);
            String width = data.getString(2);
            String height = data.getString(3);
            // browser is set only by the open action, so open must have run first.
            this.browser.updateDimensions(x, y, width, height);
	    return true;
        } else if(action.equals(Actions.closeAction)) {
	    if (this.browser != null) {
	   	this.browser.closeDialog(); 
	    }
	    // This returns true whether or not a dialog was open.
	    return true;
	} else {
	    // Returning false tells Cordova that the action is not handled by this plugin.
	    return false;
	}
    }

    /**
     * Builds a fresh LocationConfig from a JSON string. getString throws for any missing key
     * except deviceId, and the JSONException handler below sends that message to the callback.
     */
    private void initializeSdk(String configuration) {
        try {
            config = new LocationConfig();
            JSONObject jsonObject = new JSONObject(configuration);
            String licenseKey = jsonObject.getString("licenseKey");
            String serverUrl = jsonObject.getString("url");
            String appToken = jsonObject.getString("appToken");
            String secondaryToken = jsonObject.getString("fiToken");
            String subscriberId = jsonObject.getString("subscriberId");
            String sessionId = jsonObject.getString("sessionId");
            String authMode = jsonObject.getString("authMode");
            String deviceId = null;
            // deviceId is optional: a missing key is caught here, so parsing goes on with deviceId
            // left null and setDeviceUniqueId skipped.
            try {
                deviceId = jsonObject.getString("deviceId");
            } catch(Exception e) {
                e.printStackTrace();
            }
            boolean isDebuggable = jsonObject.getBoolean("isDebuggable");

            // validateConfig reports the first empty field to the callback itself. authMode,
            // deviceId and isDebuggable are not checked there.
            boolean isValid = validateConfig(licenseKey, serverUrl, appToken,secondaryToken, subscriberId, sessionId);
            if(isValid) {
                config.setLicenseKey(licenseKey);
                config.setServerUrl(serverUrl);
                config.setAppToken(appToken);
                config.setSecondaryToken(secondaryToken);
                config.setSubscriberReferenceId(subscriberId);
                config.setSessionId(sessionId);
                if (deviceId != null) {
                    config.setDeviceUniqueId(deviceId);
                }
                // An empty authMode skips setSslMode. Matching ignores case, so
                // "SSL_PUBLIC_KEY_PINNING" selects pinning, and any unrecognized value falls back
                // to SSL_SECURED.
                if (authMode != null && !authMode.isEmpty()) {
                    SslMode sslMode = SslMode.SSL_SECURED;
                    if(authMode.equalsIgnoreCase("ssl_secured")) {
                        sslMode= SslMode.SSL_SECURED;
                    } else if(authMode.equalsIgnoreCase("ssl_public_key_pinning")) {
                        sslMode= SslMode.SSL_PUBLIC_KEY_PINNING;
                    }
                    config.setSslMode(sslMode);
                }
                config.setDebug(isDebuggable);

                // Registers this plugin as the ErrorListener, so SDK errors arrive in onErrors.
                config.setCallback(this);
            }
            createLocationManager(callbackContext);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends a non-empty message straight back as success. A null or empty message reports
     * EXPECT_NON_EMPTY_ARGUMENT.
     */
    private void echo(String message, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error(ErrorCode.EXPECT_NON_EMPTY_ARGUMENT.describe());
        }
    }

    /**
     * Gets the manager through getInstance using the application context rather than the activity,
     * then initializes it with config. A ConfigurationException is sent to the callback.
     */
    private void createLocationManager(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        try {
            this.callbackContext = callbackContext;
            this.context = cordova.getActivity().getApplicationContext();
            locationManager = CCLocationManager.getInstance(this.context);
            locationManager.initialize(config);
        } catch (ConfigurationException e) {
            callbackContext.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * If initialize has not created the manager, this reports LOCATION_MANAGER_IS_NULL. Any
     * SdkException from start is reported as its message.
     */
    private void startMonitoring(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        try {
            if (locationManager != null) {
                locationManager.start();
            } else {
                callbackContext.error(ErrorCode.LOCATION_MANAGER_IS_NULL.describe());
            }
        } catch (SdkException e) {
            callbackContext.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mirrors startMonitoring but calls stop, with the same null check and error reporting.
     */
    private void stopMonitoring(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        try {
            if (locationManager != null) {
                locationManager.stop();
            } else {
                callbackContext.error(ErrorCode.LOCATION_MANAGER_IS_NULL.describe());
            }
        } catch (SdkException e) {
            callbackContext.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds a new OverAppBrowser on every open and replaces the field that resize and close use.
     * It then calls sendOpenResult on the new instance.
     */
    private void openWebView(String url, String x, String y, String width, String height, String target, LocationConfig config) {
        final Activity activity = this.cordova.getActivity();
        this.browser = new OverAppBrowser(activity, this.callbackContext, this.cordova, this.webView, this, url, x, y, width, height, target, config);
        this.browser.sendOpenResult();
    }

    /**
     * Each SDK error code triggers its own error call on the stored callback and its own debug log
     * line.
     */
    @Override
    public void onErrors(List<com.beltera.locationsdk.config.ErrorCode> errors) {
        for (com.beltera.locationsdk.config.ErrorCode error : errors) {
            callbackContext.error(error.getMessage());
            Log.d("sdk error", "## Error: " + error.getMessage());
        }
    }

    /**
     * Fields are checked in a fixed order and only the first empty one is reported. For example,
     * with both the license key and the URL empty, only CONFIG_LICENSE_KEY_NULL is sent.
     */
    private boolean validateConfig(String licenseKey, String url, String appToken, String fiTopken, String subScriberRefId, String sessionId) {
        boolean isValid;
        if (licenseKey == null || licenseKey.isEmpty()) {
            isValid = false;
            callbackContext.error(ErrorCode.CONFIG_LICENSE_KEY_NULL.describe());
        } else if (url == null || url.isEmpty()) {
            isValid = false;
            callbackContext.error(ErrorCode.CONFIG_SERVER_URL_NULL.describe());
        } else if (appToken == null || appToken.isEmpty()) {
            isValid = false;
            callbackContext.error(ErrorCode.CONFIG_APP_TOKEN_NULL.describe());
        } else if (fiTopken == null || fiTopken.isEmpty()) {
            isValid = false;
            callbackContext.error(ErrorCode.CONFIG_FI_TOKEN_NULL.describe());
        } else if (subScriberRefId == null || subScriberRefId.isEmpty()) {
            isValid = false;
            callbackContext.error(ErrorCode.CONFIG_SUBSCRIBER_ID_NULL.describe());
        } else if (sessionId == null || sessionId.isEmpty()) {
            isValid = false;
            callbackContext.error(ErrorCode.CONFIG_SESSION_ID_NULL.describe());
        } else {
            isValid = true;
        }
        return isValid;
    }


    /**
     * Plugin-local error codes, separate from the SDK's ErrorCode type used in onErrors. The
     * numeric code is stored, but describe uses only the constant name and the message.
     */
    private enum ErrorCode {
        EXPECT_NON_EMPTY_ARGUMENT (0, "Expected one non-empty string argument"),
        LOCATION_MANAGER_IS_NULL (0, "Location Manager is null"),
        CONFIG_SERVER_URL_NULL (1, "Server url cannot be empty"),
        CONFIG_LICENSE_KEY_NULL (2, "License Key cannot be empty"),
        CONFIG_APP_TOKEN_NULL (3, "AppToken cannot be empty"),
        CONFIG_FI_TOKEN_NULL (4, "FiToken cannot be empty"),
        CONFIG_SUBSCRIBER_ID_NULL (5, "Subscriber Id cannot be empty"),
        CONFIG_SESSION_ID_NULL (6, "Session Id cannot be empty");

        public int code;
        public String message;
        private String detailCode;

        ErrorCode(int code, String message) {
            this.code = code;
            this.message =  message;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * For example, LOCATION_MANAGER_IS_NULL yields "LOCATION_MANAGER_IS_NULL : Location
         * Manager is null". The extra sentence is added only when detailCode is non-empty.
         */
        public String describe() {
            return name() + " : " +getMessage() + ((!TextUtils.isEmpty(detailCode)) ? " Please check message code "+ detailCode +" for more details." : "");
        }

    }
}
