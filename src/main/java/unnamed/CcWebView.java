/*
 * Wraps an Android WebView so a page can drive the location SDK from JavaScript through a bridge
 * object named "CCLocationSDK". The constructor configures the WebView and installs clients that
 * limit navigation and geolocation to the origin of the page passed to loadUrl; until loadUrl
 * runs, both are refused. The page calls CC_ACTION_INITIALIZE_SDK with a JSON string, which builds
 * a LocationConfig and initializes CCLocationManager; the page can then start or stop monitoring.
 * Errors from the SDK or the bridge return to the page through sendCallback, which calls the
 * page's onLocationSDKCallBack on the WebView's thread.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.beltera.locationsdk.config.ErrorCode;
import com.beltera.locationsdk.config.ErrorListener;
import com.beltera.locationsdk.config.LocationConfig;
import com.beltera.locationsdk.config.CCLocationManager;
import com.beltera.locationsdk.config.SdkLifecycle;

import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.LocationException;
import com.beltera.locationsdk.error.SdkException;
import com.beltera.locationsdk.logging.SdkLogger;
import com.beltera.locationsdk.util.SdkUtils;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom webview wrapper
 * Integrators (clients) should create and use the CcWebView class. A CcWebView wraps an android WebView component, configures it and
 * exposes the location SDK to the page's JavaScript. Additionally and unlike the Android webview, a CcWebView keeps a reference to the current
 * location services instance (which contains the Server URL and user token details needed for the server communications)
 * <p>
 * Example:
 * <p>
 * // 1.) Retrieve a reference to the webview component on the UI
 * WebView webview = (WebView)findViewById(getResId("CCWebview","id",this));
 * // 2.) Initialize a CcWebView instance
 * CcWebView cv = new CcWebView(this,webview);
 * // 3.) Load the provided URL
 * cv.loadUrl("https://www.example.com/?page=1");
 */
public class CcWebView {

    /**
     * Name of the cookie written by setSessionCookie; the cookie text is this name, "=", and the
     * session id.
     */
    public final String sessionCookieName = "OD_CCA_SID";
    /**
     * Marker that loadUrl searches for; a URL already containing it is loaded unchanged.
     */
    public final String deviceParam = "&d=";
    private Context appContext;
    private WebView webView;
    private SdkLogger apiHelper;
    /**
     * Set by initLocationService or by the bridge's initialize call. While it is null, start and
     * stop report CC_ACTION_INITIALIZING_SDK to the page instead of acting.
     */
    private SdkLifecycle locationService;
    // Origin of the page that loadUrl opened: only it may navigate this webview and use its location
    private String loadedOrigin;
    /**
     * Registered on the LocationConfig during initialization so SDK errors reach the page. Each
     * ErrorCode becomes an entry keyed by its name with its message as value, e.g. one
     * CC_LOCATION_DISABLED error yields {"CC_LOCATION_DISABLED": message}; repeated codes collapse
     * into one entry.
     */
    public ErrorListener callback = new ErrorListener() {

        @Override
        public void onErrors(List<ErrorCode> listErrorCodes) {
            HashMap<String, Object> response = new HashMap<String, Object>();
            for (ErrorCode errorCode : listErrorCodes) {
                response.put(errorCode.name(), errorCode.getMessage());
            }
            sendCallback(response);
        }
    };

    /**
     * Leaves webView null, so on such an instance loadUrl throws LocationException and
     * sendCallback does nothing.
     */
    public CcWebView() {
    }

    /**
     * Constructor (takes two arguments)
     *
     * @param context - This can either be an Activity or Application context
     * @param wv      - An initialized android webview instance.
     */
    public CcWebView(Context context, final WebView wv) throws LocationException {

        // Both checks run before any field is set or the WebView is touched, so a failed
        // construction leaves the given WebView unconfigured.
        if (context == null) {
            throw new LocationException("Provided context can not be null");
        } else if (wv == null) {
            throw new LocationException("Provided webView instance can not be null");
        }

        appContext = context;
        apiHelper = new SdkLogger(appContext);

        webView = wv;

        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The chrome client decides geolocation prompts and the view client decides navigation,
        // both against loadedOrigin.
        webView.setWebChromeClient(new ChromeClient());

        webView.setWebViewClient(new WebClient());

        WebSettings webSettings = webView.getSettings();

        // Needed both for the page's own script and for the JavascriptInterface bridge added at
        // the end.
        webSettings.setJavaScriptEnabled(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDomStorageEnabled(true);

        //Setup cache depending on network availability
        if (isNetworkAvailable(context)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        //Configure cache size options
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        // The cache lives under the app's cache directory in a folder named after the package. The
        // maximum set just above is 1024 * 1024 * 8 = 8,388,608 bytes, and ChromeClient doubles it
        // when that limit is reached.
        webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath() + "/" + context.getPackageName() + "/cache");

        //Allow file access
        webSettings.setAllowFileAccess(true);

        //Enable geolocation
        webSettings.setGeolocationEnabled(true);

        //Allow content access
        webSettings.setAllowContentAccess(true);

        //Allow multiple windows
        webSettings.setSupportMultipleWindows(true);

        // Consume long clicks so that no text selection menu is shown
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The page reaches these methods as CCLocationSDK.CC_ACTION_... in JavaScript. They run on
        // a thread owned by the WebView rather than the main thread, which is why sendCallback
        // posts its work.
        webView.addJavascriptInterface(new JsBridge(), "CCLocationSDK");

    }

    /**
     * Static accessors that take the instance explicitly; the bridge and sendCallback use them to
     * reach this wrapper's fields.
     */
    public static Context getContext(CcWebView ccWebView) {
        return ccWebView.appContext;
    }

    public static SdkLifecycle setLocationService(CcWebView ccWebView, SdkLifecycle service) {
        ccWebView.locationService = service;
        return service;
    }

    /**
     * Delegates to initLocationService, which can return an existing service without
     * reinitializing.
     */
    public static SdkLifecycle createLocationService(CcWebView ccWebView, String initData) throws ConfigurationException {
        return ccWebView.initLocationService(initData);
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs checkPermissions; context must be an Activity there, since that method casts it.
     */
    public static boolean requestLocationPermission(CcWebView ccWebView, Context context) {
        return ccWebView.checkPermissions(context);
    }

    private final SdkLifecycle initLocationService(String initData) throws ConfigurationException {
        // The manager is initialized from the page's JSON unless a service is already held and the
        // manager's settings already have a logger; in that case the existing service is returned
        // unchanged.
        if (locationService == null || CCLocationManager.getInstance(appContext).getSettings().getLogger() == null) {
            //Retrieve the init data and extract it properly
            String appToken = null;
            String fiToken = null;
            // Kept unless the JSON supplies a "LicenceKey" entry, a key spelled with "c".
            String licenseKey = "YOUR_LICENSE_KEY";
            String sessionId = null;
            String deviceId = null;
            String subscriberReferenceId = null;
            String ip = null;
            String serverUrl = null;

            try {
                // Keys are read only when present, so missing ones stay null. Invalid JSON is
                // printed and initialization continues with every default, e.g.
                // {"AppToken":"a","IP":"host"} sets only the app token and the server address.
                JSONObject nObj = new JSONObject(initData);

                if (nObj.has("AppToken")) {
                    appToken = nObj.getString("AppToken");
                }

                if (nObj.has("FiToken")) {
                    fiToken = nObj.getString("FiToken");
                }

                if (nObj.has("SubscriberID")) {
                    subscriberReferenceId = nObj.getString("SubscriberID");
                }

                if (nObj.has("IP")) {
                    ip = nObj.getString("IP");
                }

                if (nObj.has("LicenceKey")) {
                    licenseKey = nObj.getString("LicenceKey");
                }

                if (nObj.has("SessionID")) {
                    sessionId = nObj.getString("SessionID");
                }

                if (nObj.has("DeviceID")) {
                    deviceId = nObj.getString("DeviceID");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Prefix the server address with https:// when it is not a valid url
            if (!URLUtil.isValidUrl(ip) && ip != null) {

                if (!ip.startsWith("https")) {

                    ip = "https://" + ip;

                }

            }

            // The possibly prefixed address becomes the server URL from which ApiHandler later
            // builds its endpoints.
            serverUrl = ip;

            // fiToken is stored as the secondary token, debug is always off, and the ErrorListener
            // field is registered so SDK errors are forwarded to the page.
            LocationConfig config = new LocationConfig();
            config.setContext(appContext);
            config.setSessionId(sessionId);
            config.setAppToken(appToken);
            config.setSecondaryToken(fiToken);
            config.setLicenseKey(licenseKey);
            config.setDeviceUniqueId(deviceId);
            config.setDebug(false);
            config.setServerUrl(serverUrl);
            config.setSubscriberReferenceId(subscriberReferenceId);
            config.setCallback(callback);

            //Initialize the location service
            CCLocationManager.getInstance(appContext).initialize(config);

            // The stored service is the manager singleton itself, so this wrapper and
            // CCLocationManager share one instance.
            locationService = CCLocationManager.getInstance(appContext);

        }


        return locationService;
    }

    public static SdkLifecycle getLocationService(CcWebView ccWebView) {
        return ccWebView.locationService;
    }

    /**
     * Requests the missing location permissions
     *
     * @return false when the permissions are missing and no request was made, true otherwise
     */
    private final boolean checkPermissions(Context context) {

        String[] permissionRequestList = null;

        // With fine location granted, only background location can be missing. If it is granted,
        // the method returns true; if a rationale is due, it returns false; otherwise coarse, fine
        // and background are requested together.
        if (SdkUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                return true;

            }

            // Both rationale checks need an Activity context; a different Context here ends in a
            // ClassCastException.
            if (((Activity) context).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                return false;

            }

            permissionRequestList = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

        } else {

            // Without fine location, a due rationale returns false without any request. From
            // Android 11 (R), background location cannot be requested together with foreground
            // location, so only fine is asked for; background is then requested on a later call
            // once fine is granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                return false;

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                permissionRequestList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

            } else {

                permissionRequestList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

            }

        }

        // The request is issued without waiting for the user's answer, so true here means only
        // that it was made.
        SdkUtils.requestPermissions(context, 10002, permissionRequestList);

        return true;

    }

    public static SdkLogger getApiHelper(CcWebView ccWebView) {
        return ccWebView.apiHelper;
    }

    public static WebView getWebView(CcWebView ccWebView) {
        return ccWebView.webView;
    }

    /**
     * Loads the provided url in the wrapped webview, appending the device id parameter when it is missing
     *
     * @param url - a url that is neither null nor empty
     * @throws ConfigurationException - thrown when the provided url is null or empty
     * @throws LocationException      - thrown when the webview was not initialized
     */
    public void loadUrl(String url) throws ConfigurationException, LocationException {

        if (SdkUtils.isNullOrEmpty(url)) {

            throw new ConfigurationException("Provided url can not be null or empty.");

        }

        if (webView == null) {

            throw new LocationException("CCWebView was not initilized");

        }

        // Appends the device UUID as parameter "d" unless "&d=" is already present. A URL with a
        // query such as "?page=1" gets "&d=<uuid>", and one without a query gets "?d=<uuid>".
        // DeviceIdProvider returns the same UUID for every load in the process.
        String requestUrl = !url.contains(deviceParam) ? url + (url.contains("?") ? deviceParam : "?d=") + new DeviceIdProvider(appContext).getDeviceUuid().toString() : url;
        // Recorded before loading so the navigation and geolocation checks already apply while the
        // first page loads.
        loadedOrigin = getOrigin(requestUrl);

        webView.loadUrl(requestUrl);
    }

    private static String getOrigin(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     * Set the session cookie for the provided domain <br/>
     * Sets a cookie for the provided domain (domainName) holding the provided session id
     *
     * @param domainName - A valid url representing the site domain name that should receive this cookie with, otherwise throws an exception
     * @param sessionId  - A valid string representing the current logged in user's session id with,otherwise throws an exception
     * @throws ConfigurationException - thrown when calling this method and one or more of the provided arguments are null or empty
     */
    public void setSessionCookie(String domainName, String sessionId) throws ConfigurationException {

        // Both arguments are checked before the cookie manager is touched; an empty value for
        // either throws.
        if (SdkUtils.isNullOrEmpty(domainName)) {

            throw new ConfigurationException("Provided domainName can not be empty or null");

        } else if (SdkUtils.isNullOrEmpty(sessionId)) {

            throw new ConfigurationException("Provided sessionId can not be empty or null");
        }

        CookieManager cookieManager = CookieManager.getInstance();

        String cookieString = sessionCookieName + "=" + sessionId;

        // Written to the process-wide CookieManager for that domain, so every WebView in the app
        // sees it, e.g. "OD_CCA_SID=abc" for session id "abc".
        cookieManager.setCookie(domainName, cookieString);

    }

    /**
     * Sends the provided attributes back to the JS through the onLocationSDKCallBack function
     *
     * @param params - a Map object containing attributes to send back to JS through the callback
     */
    public void sendCallback(final Map<String, Object> params) {
        // Does nothing when there is no WebView. Otherwise the work is posted to the WebView's
        // thread, because callers such as the bridge methods and the SDK error listener can run on
        // other threads.
        if (webView != null) {
            webView.post(new Runnable() {

                @Override
                public void run() {
                    // Failures while building or sending the callback are printed and dropped, and
                    // the page is not told.
                    try {
                        // The map becomes JSON text that the page receives as one string argument,
                        // e.g. onLocationSDKCallBack('{"X":"msg"}'), so the page has to parse it.
                        JSONObject obj = new JSONObject(params);

                        final String errorString = obj.toString();

                        String disabledErrCode = String.valueOf(ErrorCode.CC_LOCATION_DISABLED);
                        // When the errors include CC_LOCATION_DISABLED and the context is an
                        // Activity, a permission check runs first. If it returns true (permissions
                        // already granted or a request made), the page gets no callback; otherwise
                        // it does. Non-Activity contexts always get the callback.
                        if (params.containsKey(disabledErrCode) && getContext(CcWebView.this) instanceof Activity && requestLocationPermission(CcWebView.this, getContext(CcWebView.this))) {
                            // A location permission request handles this case, so no callback is sent
                        } else
                            getWebView(CcWebView.this).loadUrl("javascript:onLocationSDKCallBack('" + errorString + "')");
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Navigation filtering is the only custom rule here; the other overrides keep the default
     * handling.
     */
    private class WebClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {

            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL errors are neither proceeded nor cancelled here
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Pages of other origins are not loaded, as they would reach the page bridge
            if (!getOrigin(url).equalsIgnoreCase(loadedOrigin)) {
                // Returning true stops the WebView from loading the URL, so a link to another host
                // is dropped silently. Before loadUrl sets loadedOrigin, every navigation is
                // dropped, because comparing with null gives false.
                return true;
            }
            // A same-origin URL falls through to the default, which lets the WebView load it.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    final class ChromeClient extends WebChromeClient {

        public ChromeClient() {
            super();
        }

        /**
         * The origin is re-parsed by getOrigin before the comparison, and the decision is not
         * retained, so the check runs on every prompt.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Allow geolocation to the page that loadUrl opened only
            callback.invoke(origin, getOrigin(origin).equalsIgnoreCase(loadedOrigin), false);
        }

        /**
         * Confirms the alert at once, so the page's script continues without waiting on a dialog
         * result.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();

            return false;

        }


        /**
         * Doubles the app cache quota when the maximum size is reached
         */
        @Override
        public void onReachedMaxAppCacheSize(long maxCacheStorageSize, long spaceNeeded, WebStorage.QuotaUpdater quotaUpdater) {
            // Ignores spaceNeeded and doubles the current limit, e.g. 8,388,608 bytes becomes
            // 16,777,216; each further hit doubles it again.
            maxCacheStorageSize *= 2;

            quotaUpdater.updateQuota(maxCacheStorageSize);

        }
    }


    /**
     * Methods exposed to the page's JavaScript as CCLocationSDK; only those annotated with
     * JavascriptInterface are callable from the page.
     */
    public class JsBridge {
        /**
         * Initializes the location sdk from the JS
         *
         * @param connectionString - a <b>valid</b> JSONObject string representing the current user's config parameters
         */
        @JavascriptInterface
        public void CC_ACTION_INITIALIZE_SDK(String connectionString) {

            try {

                // A failure to build the config is only printed; the page gets no callback for it.
                locationService = createLocationService(CcWebView.this, connectionString);

            } catch (ConfigurationException e) {
                e.printStackTrace();
            }

            // Runs even when initialization failed, so afterwards locationService is never null,
            // and start and stop go to the manager instead of reporting
            // CC_ACTION_INITIALIZING_SDK.
            locationService = CCLocationManager.getInstance(getContext(CcWebView.this));

        }

        @JavascriptInterface
        public void CC_ACTION_INVOKE_DEVICE_SETTINGS() {

            String TAG = "CC_ACTION_INVOKE_DEVICE_SETTINGS";
            String msg = "check to show device setting to turn on device location setting.";

            apiHelper.log(TAG, msg);

            // Opening the settings screen needs an Activity; with any other context the call is
            // only logged.
            if (getContext(CcWebView.this) instanceof Activity) {
                SdkUtils.openLocationSettings((Activity) (getContext(CcWebView.this)));
            }
        }

        @JavascriptInterface
        public void CC_ACTION_START_MONITORING_LOCATION() {
            try {

                // The service is null only before any initialize call; in that case the page
                // receives CC_ACTION_INITIALIZING_SDK through sendCallback. An SdkException from
                // start is printed and not reported to the page.
                if (getLocationService(CcWebView.this) != null) {

                    getLocationService(CcWebView.this).start();

                    String TAG = "startMonitoringLocation";

                    String msg = "location monitoring started successfully.";

                    apiHelper.log(TAG, msg);

                } else {

                    ErrorCode errorCode = ErrorCode.CC_ACTION_INITIALIZING_SDK;
                    HashMap<String, Object> response = new HashMap<String, Object>();
                    response.put(errorCode.name(), errorCode.getMessage());
                    sendCallback(response);

                }
            } catch (SdkException e) {

                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void CC_ACTION_STOP_MONITORING_LOCATION() {
            try {

                // Mirrors start for the uninitialized case, but an SdkException from stop is
                // logged through the SDK logger instead of printed.
                if (getLocationService(CcWebView.this) != null) {

                    getLocationService(CcWebView.this).stop();

                    String TAG = "stopMonitoringLocation";
                    String msg = "location monitoring stopped successfully.";

                    apiHelper.log(TAG, msg);

                } else {

                    ErrorCode errorCode = ErrorCode.CC_ACTION_INITIALIZING_SDK;
                    HashMap<String, Object> response = new HashMap<String, Object>();
                    response.put(errorCode.name(), errorCode.getMessage());
                    sendCallback(response);

                }

            } catch (SdkException e1) {

                apiHelper.logErrorMessage("CCWebView::stopMonitoringLocation", "Exception when stopping location monitoring: " + e1.getLocalizedMessage());
            }
        }
    }

}
