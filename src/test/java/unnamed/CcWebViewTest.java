package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.WebView;

import cbes.CbesServer;

import org.apache.cordova.CordovaHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        server = CbesServer.start(200, 60000);
        host.exec("CCLocationSDK", "open", "[\"https://example.com/?ondotSessionId=abc\",\"0\",\"0\",\"300\",\"400\",\"_self\"]");
        web = ShadowDialog.getLatestDialog().findViewById(6);
        page = (CcWebView.JsBridge) shadowOf(web).getJavascriptInterface("CCLocationSDK");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String sentToPage() {
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl();
    }

    private String init(String licence) throws Exception {
        return new JSONObject().put("LicenceKey", licence).put("IP", server.getUrl()).put("AppToken", "app-token")
                .put("FiToken", "fi-token").put("SubscriberID", "sub 1").put("SessionID", "session-1")
                .put("DeviceID", "device-1").toString();
    }

    @Test
    public void explore() throws Exception {
        page.CC_ACTION_START_MONITORING_LOCATION();
        System.out.println("A " + sentToPage());
        page.CC_ACTION_INITIALIZE_SDK(init("unregistered"));
        page.CC_ACTION_START_MONITORING_LOCATION();
        System.out.println("B " + sentToPage() + " " + server.lastRequest("REGISTER_DEVICE"));
    }

    @Test
    public void explore2() throws Exception {
        page.CC_ACTION_INITIALIZE_SDK(init(SdkTestSupport.registerLicence("test-licence", "sub 1")));
        SdkTestSupport.await(() -> server.lastRequest("CHECK_LOCATION_MONITORING") != null);
        for (int i = 0; i < 5; i++) System.out.println("C " + sentToPage());
        System.out.println("C " + server.lastRequest("REGISTER_DEVICE"));
        page.CC_ACTION_START_MONITORING_LOCATION();
        SdkTestSupport.await(() -> server.lastRequest("SET_USER_INFO") != null);
        for (int i = 0; i < 5; i++) { Thread.sleep(50); System.out.println("D " + sentToPage()); }
        System.out.println("D " + shadowOf(host.activity).getLastRequestedPermission());
        page.CC_ACTION_STOP_MONITORING_LOCATION();
        for (int i = 0; i < 5; i++) { Thread.sleep(50); System.out.println("E " + sentToPage()); }
        page.CC_ACTION_INVOKE_DEVICE_SETTINGS();
        System.out.println("F " + shadowOf(host.activity).getNextStartedActivity());
    }
}
