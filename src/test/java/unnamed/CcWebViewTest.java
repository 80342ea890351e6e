/*
 * Tests CcWebView, the WebView wrapper that open creates, by calling its CCLocationSDK JavaScript
 * interface directly, as the page would. Answers to the page arrive as
 * javascript:onLocationSDKCallBack URLs loaded into the WebView, and sentToPage reads the last
 * one. CbesServer records which SDK requests were made.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cbes.CbesServer;

import com.beltera.locationsdk.config.ErrorCode;

import java.util.List;

import org.apache.cordova.CordovaHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CcWebViewTest {
    private CordovaHost host;
    private CbesServer server;
    private WebView web;
    private CcWebView.JsBridge page;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        host = CordovaHost.start();
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1"); // unset under Robolectric
        server = CbesServer.start(200, 60000);
        host.exec("CCLocationSDK", "open", "[\"https://example.com/?ondotSessionId=abc\",\"0\",\"0\",\"300\",\"400\",\"_self\"]");
        web = ShadowDialog.getLatestDialog().findViewById(6);
        // Calling this object's methods stands in for the page's JavaScript calling the bridge.
        page = (CcWebView.JsBridge) shadowOf(web).getJavascriptInterface("CCLocationSDK");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String sentToPage() {
        // Answers to the page are posted to the main looper, which must run before the last loaded
        // URL is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl();
    }

    private String init(String licence) throws Exception {
        // The page's configuration uses its own key names, such as LicenceKey and IP, unlike the
        // plugin's.
        return new JSONObject().put("LicenceKey", licence).put("IP", server.getUrl()).put("AppToken", "app-token")
                .put("FiToken", "fi-token").put("SubscriberID", "sub 1").put("SessionID", "session-1")
                .put("DeviceID", "device-1").toString();
    }

    @Test
    public void monitoringBeforeInitializeTellsThePage() {
        // Stop and start before initialize both send this same notice. Loading about:blank in
        // between proves the second one is a fresh load.
        String notReady = "javascript:onLocationSDKCallBack('{\"CC_ACTION_INITIALIZING_SDK\":\"The location SDK is not initialized yet.\"}')";
        page.CC_ACTION_STOP_MONITORING_LOCATION();
        assertEquals(notReady, sentToPage());
        web.loadUrl("about:blank");
        page.CC_ACTION_START_MONITORING_LOCATION();
        assertEquals(notReady, sentToPage());
    }

    @Test
    public void unregisteredLicenceIsRefused() throws Exception {
        page.CC_ACTION_INITIALIZE_SDK(init("unregistered"));
        // The refused licence never reaches the server.
        assertNull(server.lastRequest("REGISTER_DEVICE"));
    }

    @Test
    public void pageInitializesStartsAndStops() throws Exception {
        page.CC_ACTION_INITIALIZE_SDK(init(SdkTestSupport.registerLicence("test-licence", "sub 1")));
        SdkTestSupport.await(() -> server.lastRequest("REGISTER_DEVICE") != null && server.lastRequest("CHECK_LOCATION_MONITORING") != null);
        assertEquals("device-1", server.lastRequest("REGISTER_DEVICE").getString("deviceUniqueId"));
        // The device id warning reaches the page as JSON keyed by its code.
        assertEquals("javascript:onLocationSDKCallBack('{\"CC_USE_UNIQUE_DEVICEID_WARNING\":\""
                + "A unique device id is in use; make sure it identifies this device only.\"}')", sentToPage());

        page.CC_ACTION_START_MONITORING_LOCATION();
        SdkTestSupport.await(() -> server.lastRequest("SET_USER_INFO") != null);
        // without the location permission the page asks for it instead of hearing CC_LOCATION_DISABLED
        SdkTestSupport.await(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
        // Only fine location is requested at this point.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        JSONObject check = server.lastRequest("CHECK_LOCATION_MONITORING");
        page.CC_ACTION_STOP_MONITORING_LOCATION();
        // Stop must send a new CHECK_LOCATION_MONITORING, detected by the recorded request object
        // changing.
        SdkTestSupport.await(() -> server.lastRequest("CHECK_LOCATION_MONITORING") != check);
    }

    @Test
    public void onlyTheOpenedSiteMayNavigateAndUseLocation() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page on the same host loads in place (false), while another host is taken over (true).
        // Geolocation is granted only to the opened site's origin.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/?ondotSessionId=abc"));
        boolean[] allowed = new boolean[2];
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> allowed[1] = allow);
        assertArrayEquals(new boolean[] {true, false}, allowed);
    }

    @Test
    public void locationDisabledAsksForBackgroundLocationOrTellsThePage() throws Exception {
        // an Application context can't ask for permissions, so the page hears the error
        WebView appWide = new WebView(RuntimeEnvironment.getApplication());
        // Posted work runs only once the WebView is attached to a window.
        host.activity.addContentView(appWide, new ViewGroup.LayoutParams(1, 1)); // posts run once attached
        new CcWebView(RuntimeEnvironment.getApplication(), appWide).callback.onErrors(List.of(ErrorCode.CC_LOCATION_DISABLED));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(appWide).getLastLoadedUrl().startsWith("javascript:onLocationSDKCallBack('{\"CC_LOCATION_DISABLED\""));

        // With fine location granted and an activity context, a disabled-location error asks for
        // coarse, fine and background location instead of telling the page.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new CcWebView(host.activity, web).callback.onErrors(List.of(ErrorCode.CC_LOCATION_DISABLED));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deviceWithoutAndroidIdStillSendsADeviceId() throws Exception {
        // Clears the cached id, the stored preferences and ANDROID_ID, so a fresh id must be made.
        // It is appended as d after the existing query with an ampersand, in the 36-character UUID
        // form.
        ReflectionHelpers.setStaticField(DeviceIdProvider.class, "deviceUuid", null);
        host.activity.getSharedPreferences("SDK_PREFRENCES", 0).edit().clear().commit();
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        WebView other = new WebView(host.activity);
        new CcWebView(host.activity, other).loadUrl("https://example.com/?page=1");
        assertTrue(shadowOf(other).getLastLoadedUrl().matches("https://example\\.com/\\?page=1&d=[0-9a-f-]{36}"));
    }

    @Test
    public void deviceSettingsOpensLocationSettings() {
        page.CC_ACTION_INVOKE_DEVICE_SETTINGS();
        // Device settings opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }
}
