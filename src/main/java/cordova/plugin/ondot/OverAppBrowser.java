/*
 * Shows a web page in a dialog that floats over a Cordova app at a given position and size in dp,
 * and reports to the JavaScript side through one CallbackContext. The constructor parses the
 * position and size into a shared map and fixes the browser options. sendOpenResult then calls
 * open on the UI thread, which builds the WebView and dialog, appends the device id to the URL and
 * hands the URL to a WebViewBridge. updateDimensions moves or resizes the dialog that open built.
 * close, or the back button, blanks the page, dismisses the dialog and sends a final "exit" event
 * that releases the callback.
 */
package cordova.plugin.ondot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.beltera.locationsdk.config.LocationConfig;
import com.beltera.locationsdk.config.WebViewBridge;
import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.LocationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class OverAppBrowser {

    private CCLocationSDK locationSdk;
    private Activity activity;
    private LocationConfig config;
    private WebView webView;
    private String url;
    /**
     * Query fragment used both to detect and to append the device id, so a URL whose first
     * parameter is "?d=" is not detected.
     */
    private String deviceParam = "&d=";
    /**
     * Kept open across results until a result is sent with keepCallback false; sendJsonWithStatus
     * then sets it to null and later JSON results are dropped.
     */
    private CallbackContext callbackContext;
    private OverAppDialog dialog;
    private CordovaInterface cordova;
    private CordovaWebView cordovaWebView;
    /**
     * Option flags read by open; keys are the option names and values are false only for "no".
     */
    private HashMap<String, Boolean> features;
    /**
     * Position and size in dp under the keys x, y, width and height; replaced by updateDimensions
     * and read on the UI thread when the dialog is placed.
     */
    private HashMap<String, Integer> dimensions;

    private boolean showLocationBar = true;
    private boolean showZoomControls = true;
    private boolean openWindowHidden = false;
    private boolean clearAllCache = false;
    private boolean clearSessionCache = false;
    private boolean useHardwareBackButton = true;

    public OverAppBrowser(Activity activity, CallbackContext callbackContext, CordovaInterface cordova, CordovaWebView cordovaWebView,
                          CCLocationSDK locationSdk, String url, String x, String y, String width, String height,
                          String target, LocationConfig config) {
        this.activity = activity;
        this.callbackContext = callbackContext;
        this.cordova = cordova;
        this.cordovaWebView = cordovaWebView;
        this.locationSdk = locationSdk;
        this.url = url;
        this.config = config;
        this.setup(x, y, width, height, target);
    }

    /**
     * Integer.valueOf throws NumberFormatException if any of the four strings is not a whole
     * number, so a bad argument fails the constructor. The options are always parsed from the
     * fixed string, giving location=false, zoom=false and hidden=true (the repeated hidden key
     * just overwrites itself).
     */
    private void setup(String x, String y, String width, String height, String target) {

        features = parseFeatures(
                "location=no,hidden=yes,zoom=no,hidden=yes"
        );
        dimensions = new HashMap<String, Integer>();
        dimensions.put("x", Integer.valueOf(x));
        dimensions.put("y", Integer.valueOf(y));
        dimensions.put("width", Integer.valueOf(width));
        dimensions.put("height", Integer.valueOf(height));
        Log.d("OverAppBrowser", "target = _self");
    }

    /**
     * Because the runnable already runs on the UI thread, open's own runOnUiThread runs at once,
     * so the dialog is built before the OK result is sent. keepCallback stays true so the later
     * error or exit result can reach the same callback.
     */
    public void sendOpenResult() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String result = OverAppBrowser.this.open(features, dimensions);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(true);
                OverAppBrowser.this.callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    /**
     * Parse uri encoded string features.
     *
     * @param optString uri encoded features
     * @return HashMap<String, Boolean>
     */
    private HashMap<String, Boolean> parseFeatures(String optString) {

        // Only the literal text "null" gives a null map, and open then keeps its default options.
        if (optString.equals("null")) return null;

        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        StringTokenizer features = new StringTokenizer(optString, ",");
        StringTokenizer option;
        while (features.hasMoreElements()) {

            // Each comma-separated token is split on '='. For example "zoom=no" maps zoom to
            // false, while "zoom=yes" or any other value maps it to true.
            option = new StringTokenizer(features.nextToken(), "=");
            if (option.hasMoreElements()) {
                String key = option.nextToken();
                Boolean value = option.nextToken().equals("no") ? Boolean.FALSE : Boolean.TRUE;
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Only the location, zoom and hidden flags are reset on each call. hardwareback, clearcache
     * and clearsessioncache keep their earlier values when absent. The UI work is queued, so the
     * empty string returned here says nothing about whether the page loaded.
     */
    public String open(HashMap<String, Boolean> features, HashMap<String, Integer> dimensions) {
        showLocationBar = true;
        showZoomControls = true;
        openWindowHidden = false;

        if (features != null) {
            Boolean show = features.get("location");
            if (show != null) {
                showLocationBar = show.booleanValue();
            }
            Boolean zoom = features.get("zoom");
            if (zoom != null) {
                showZoomControls = zoom.booleanValue();
            }
            Boolean hidden = features.get("hidden");
            if (hidden != null) {
                openWindowHidden = hidden.booleanValue();
            }
            Boolean hardwareBack = features.get("hardwareback");
            if (hardwareBack != null) {
                useHardwareBackButton = hardwareBack.booleanValue();
            }
            // clearcache wins: clearsessioncache is only read when clearcache is absent.
            Boolean cache = features.get("clearcache");
            if (cache != null) {
                clearAllCache = cache.booleanValue();
            } else {
                cache = features.get("clearsessioncache");
                if (cache != null) {
                    clearSessionCache = cache.booleanValue();
                }
            }
        }

        Runnable runnable = new Runnable() {

            /**
             * Convert our DIP units to Pixels
             *
             * @return int
             */
            private int dpToPx(int dipValue) {
                DisplayMetrics ds = activity.getResources().getDisplayMetrics();

                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, ds);
            }

            @Override
            @SuppressLint("NewApi")
            public void run() {
                // A new WebView and dialog replace any earlier ones on each open, and canGoBack,
                // close and updateDimensions use whichever was built last.
                OverAppBrowser.this.webView = new WebView(activity);

                OverAppBrowser.this.dialog = new OverAppDialog(activity, android.R.style.Theme_NoTitleBar, OverAppBrowser.this.webView);
                OverAppBrowser.this.dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

                OverAppBrowser.this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                OverAppBrowser.this.dialog.setCancelable(true);

                OverAppBrowser.this.dialog.setLocationSdk(OverAppBrowser.this.locationSdk);

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                Window dialogWindow = OverAppBrowser.this.dialog.getWindow();

                // create and layout our LayoutParams so we can place our
                // window/dialog where we want it
                WindowManager.LayoutParams windowSetup = dialogWindow.getAttributes();

                // Gravity determines where the window / dialog will be
                // located
                windowSetup.gravity = Gravity.TOP | Gravity.LEFT;

                // Here we convert the dimensions to pixels and set
                // the width / height of the window / dialog
                windowSetup.width = dpToPx(dimensions.get("width"));
                windowSetup.height = dpToPx(dimensions.get("height"));

                // Set the amount that we want the background "darkness" to display
                windowSetup.dimAmount = 0.5f;

                // Place Dialog
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialogWindow.setAttributes(windowSetup);
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                OverAppBrowser.this.webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                OverAppBrowser.this.webView.setWebChromeClient(new OverAppChromeClient(OverAppBrowser.this.cordovaWebView));

                WebSettings settings = OverAppBrowser.this.webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setBuiltInZoomControls(showZoomControls);
                settings.setPluginState(WebSettings.PluginState.ON);

                //Toggle whether this is enabled or not!
                Bundle appSettings = OverAppBrowser.this.activity.getIntent().getExtras();
                // When the activity intent has no extras, database storage defaults to on.
                boolean enableDatabase = appSettings == null ? true : appSettings.getBoolean("InAppBrowserStorageEnabled", true);
                if (enableDatabase) {
                    String databasePath = OverAppBrowser.this.activity.getApplicationContext().getDir("inAppBrowserDB", Context.MODE_PRIVATE).getPath();
                    settings.setDatabasePath(databasePath);
                    settings.setDatabaseEnabled(true);
                }

                settings.setDomStorageEnabled(true);

                // removeAllCookie clears every cookie; removeSessionCookie clears only cookies
                // without an expiry.
                if (clearAllCache) {
                    CookieManager.getInstance().removeAllCookie();
                } else if (clearSessionCache) {
                    CookieManager.getInstance().removeSessionCookie();
                }

                try {
                    // The device id is appended before the origin and session id are taken, and
                    // the stored url keeps it, so a later open does not append it twice.
                    url = appendDeviceId(url);
                    String baseUrl = getBaseUrl(url);
                    String sessionId = getSessionId(url);
                    WebViewBridge webViewBridge = new WebViewBridge(activity, OverAppBrowser.this.webView);
                    // The bridge gets the origin and session id first, then the full URL is
                    // loaded. LocationException or ConfigurationException is answered as an
                    // error, and no dialog is shown.
                    webViewBridge.executeWithParam(baseUrl, sessionId);
                    webViewBridge.execute(url);
                } catch (LocationException e) {
                    e.printStackTrace();
                    OverAppBrowser.this.callbackContext.error(e.getMessage());
                    return;
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    OverAppBrowser.this.callbackContext.error(e.getMessage());
                    return;
                }

                // These settings are applied after the bridge has been handed the URL.
                OverAppBrowser.this.webView.setBackgroundColor(0xFFFFFFFF);
                OverAppBrowser.this.webView.setId(6);
                OverAppBrowser.this.webView.getSettings().setLoadWithOverviewMode(true);
                OverAppBrowser.this.webView.getSettings().setUseWideViewPort(true);
                OverAppBrowser.this.webView.requestFocus();
                OverAppBrowser.this.webView.requestFocusFromTouch();

                // Set Properties
                WindowManager.LayoutParams position = new WindowManager.LayoutParams();
                // Starts from the attributes already set above, so gravity, flags and soft-input
                // mode carry over. Only x and y are new, and they take effect only through the
                // setAttributes call after show().
                position.copyFrom(OverAppBrowser.this.dialog.getWindow().getAttributes());

                // Convert the incoming arguments to pixels
                position.x = dpToPx(dimensions.get("x"));
                position.y = dpToPx(dimensions.get("y"));
                position.width = dpToPx(dimensions.get("width"));
                position.height = dpToPx(dimensions.get("height"));
                OverAppBrowser.this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                OverAppBrowser.this.dialog.setContentView(OverAppBrowser.this.webView);

                OverAppBrowser.this.dialog.show();

                OverAppBrowser.this.dialog.getWindow().setAttributes(position);
                if (openWindowHidden) {
                }
            }
        };
        this.activity.runOnUiThread(runnable);
        return "";
    }

    /**
     * Must follow open, since the runnable dereferences dialog without a null check. The new map
     * also becomes the one a later open reads.
     */
    public void updateDimensions(String x, String y, String width, String height) {

        //Update dimensions hasMap
        dimensions = new HashMap<String, Integer>();
        dimensions.put("x", Integer.valueOf(x));
        dimensions.put("y", Integer.valueOf(y));
        dimensions.put("width", Integer.valueOf(width));
        dimensions.put("height", Integer.valueOf(height));

        // The runnable reads this local copy, so a second call before it runs does not change the
        // values it applies.
        final HashMap<String, Integer> dimensionValues = dimensions;

        activity.runOnUiThread(new Runnable() {

            /**
             * Convert our DIP units to Pixels
             *
             * @return int
             */
            private int dpToPx(int dipValue) {
                DisplayMetrics ds = activity.getResources().getDisplayMetrics();

                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, ds);
            }

            @Override
            public void run() {

                // Set Properties
                WindowManager.LayoutParams windowSetup = new WindowManager.LayoutParams();
                windowSetup.copyFrom(dialog.getWindow().getAttributes());

                // Convert the incoming arguments to pixels
                windowSetup.x = dpToPx(dimensionValues.get("x"));
                windowSetup.y = dpToPx(dimensionValues.get("y"));
                windowSetup.width = dpToPx(dimensionValues.get("width"));
                windowSetup.height = dpToPx(dimensionValues.get("height"));
                dialog.getWindow().setAttributes(windowSetup);
            }
        });
    }

    /**
     * For example, with config set, ".../p?x=1" becomes ".../p?x=1&d=" followed by the device id;
     * a URL that already holds "&d=" is returned as is.
     */
    private String appendDeviceId(String url) {
        if (!url.contains(deviceParam) && config != null) {
            url = url + deviceParam + config.getDeviceUniqueId();
        }
        return url;
    }

    /**
     * Requires open to have run first; webView is null before that.
     */
    public boolean canGoBack() {
        return this.webView.canGoBack();
    }

    public boolean isHardwareBackEnabled() {
        return this.useHardwareBackButton;
    }

    /**
     * Closes the WebView
     */
    public void close() {

        // Returns without sending the exit event if no browser was ever opened.
        final WebView webView = OverAppBrowser.this.webView;
        if (webView == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //NB: wait for about:blank before dismissing
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                webView.loadUrl("about:blank");
            }
        });

        // The exit event is sent with keepCallback false, which releases callbackContext. It is
        // sent without waiting for the dismiss queued above.
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "exit");
            sendJson(obj, false);
        } catch (JSONException ex) {
            Log.d("OverAppBrowser", "Should never happen");
        }
    }

    private void sendJson(JSONObject obj, boolean notify) {
        this.sendJsonWithStatus(obj, notify, PluginResult.Status.OK);
    }

    /**
     * When notify is true the callback stays open for more results; when false this is the last
     * result and the stored context is dropped. Nothing is sent once the context is null.
     */
    private void sendJsonWithStatus(JSONObject obj, boolean notify, PluginResult.Status status) {
        if (this.callbackContext != null) {
            PluginResult result = new PluginResult(status, obj);
            result.setKeepCallback(notify);
            this.callbackContext.sendPluginResult(result);
            if (!notify) {
                this.callbackContext = null;
            }
        }
    }

    /**
     * Dismisses at once, without loading about:blank or sending the exit event, and requires open
     * to have built the dialog.
     */
    public void closeDialog() {
        this.dialog.dismiss();
    }

    private String getBaseUrl(String url){
        URL aURL = null;
        try {
            aURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        return aURL.getProtocol() + "://" + aURL.getAuthority();
    }

    /**
     * Requires URL with encoded parameters, pairs seperated by '&' and key/values seperate by '='
     * @param url - URL with encoded parameters
     * @return String value of the parameter whose key contains 'ondotSessionId', otherwise null
     */
    public String getSessionId(String url){
        String[] pairs = url.split("&");
        String key = null;
        String value = null;

        for(String pair : pairs){
            String[] parts = pair.split("=");
            if (parts.length < 2)
                continue;
            key = parts[0];
            value = parts[1];

            if(key.contains("ondotSessionId"))
                return value;
        }

        return null;
    }

    /**
     * Dialog hosting the browser WebView
     */
    class OverAppDialog extends Dialog {

        CCLocationSDK locationSdk = null;
        Context context;
        private WebView webView;

        public OverAppDialog(Context context, int theme, WebView webView) {
            super(context, theme);
            this.context = context;
            this.webView = webView;
        }

        public void setLocationSdk(CCLocationSDK locationSdk) {
            this.locationSdk = locationSdk;
        }

        /**
         * Back button handler
         */
        @Override
        public void onBackPressed() {

            // Without a location SDK the dialog is simply dismissed, with no about:blank load and
            // no exit event. Otherwise it goes back in history when the hardware back option is on
            // and there is history, and else closes through close(), which does send the exit
            // event.
            if (locationSdk == null) {
                this.dismiss();
            } else {
                if (OverAppBrowser.this.isHardwareBackEnabled() && OverAppBrowser.this.canGoBack()) {

                    if (webView != null) {
                        webView.goBack();
                    }
                } else {
                    OverAppBrowser.this.close();
                }

            }
        }
    }
}
