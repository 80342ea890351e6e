/*
 * Tests the open, resize and close actions of CCLocationSDK, which show a page in a dialog with a
 * WebView. open() in @Before opens URL at 10,20 with size 300x400, so every test starts with that
 * dialog showing. The WebView is looked up by view id 6. Answers from exec and poll collect in
 * answers.
 */
package cordova.plugin.ondot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.DeviceIdProvider;
import unnamed.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class OverAppBrowserTest {
    private static final String URL = "https://example.com/page?ondotSessionId=abc";
    private CordovaHost host;
    private final List<String> answers = new ArrayList<>();
    private Dialog dialog;
    private WebView web;

    @Before
    public void open() {
        SdkTestSupport.reset();
        host = CordovaHost.start();
        // Robolectric leaves ANDROID_ID unset; a device always has one
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        exec("open", "[\"" + URL + "\",\"10\",\"20\",\"300\",\"400\",\"_self\"]");
        dialog = ShadowDialog.getLatestDialog();
        // Every test uses this WebView, found by id 6 in the dialog.
        web = dialog.findViewById(6);
    }

    private void exec(String action, String args) {
        host.exec("CCLocationSDK", action, args).forEach(r -> answers.add(r.toString()));
    }

    private void assertPlace(int x, int y, int width, int height) {
        // Expected pixels are dp times density, truncated: at xhdpi, 10, 20, 300 and 400 become
        // 20, 40, 600 and 800.
        float dp = host.activity.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams a = dialog.getWindow().getAttributes();
        assertEquals(List.of((int) (x * dp), (int) (y * dp), (int) (width * dp), (int) (height * dp)),
                List.of(a.x, a.y, a.width, a.height));
    }

    @Test
    public void openShowsThePageWithItsSessionCookie() {
        // Open answers OK with an empty message and keeps its callback, which later carries the
        // exit event.
        assertEquals(List.of("OK  (kept)"), answers);
        assertTrue(dialog.isShowing());
        assertPlace(10, 20, 300, 400);
        // The ondotSessionId value from the URL becomes the site's OD_CCA_SID cookie.
        assertEquals("OD_CCA_SID=abc", CookieManager.getInstance().getCookie("https://example.com"));
        // Before initialize, the generated device UUID is appended as the d parameter.
        assertEquals(URL + "&d=" + new DeviceIdProvider(host.activity).getDeviceUuid(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void openAfterInitializeSendsTheConfiguredDeviceId() {
        // The unquoted keys and single quotes rely on org.json's lenient parsing. After
        // initialize, the configured deviceId replaces the generated one.
        exec("initializeSDKWithConfigurations", "[\"{licenseKey:'k',url:'u',appToken:'a',fiToken:'f',subscriberId:'s',"
                + "sessionId:'i',authMode:'',deviceId:'device-1',isDebuggable:false}\"]");
        exec("open", "[\"" + URL + "\",\"10\",\"20\",\"300\",\"400\",\"_self\"]");
        WebView opened = ShadowDialog.getLatestDialog().findViewById(6);
        assertEquals(URL + "&d=device-1", shadowOf(opened).getLastLoadedUrl());
    }

    @Test
    public void addressTheUrlClassRefusesIsAnsweredAsAnError() {
        answers.clear();
        // Without a scheme the address is refused, and the refusal comes back as an ERROR answer.
        exec("open", "[\"example.com/page?ondotSessionId=abc\",\"10\",\"20\",\"300\",\"400\",\"_self\"]");
        assertEquals(List.of("ERROR Provided domainName can not be empty or null"), answers);
    }

    @Test
    public void resizeMovesTheDialog() {
        exec("resize", "[\"5\",\"6\",\"100\",\"120\"]");
        assertPlace(5, 6, 100, 120);
    }

    @Test
    public void closeDismissesTheDialog() {
        exec("close", "[]");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backGoesBackThenClosesWithExit() {
        // Two history entries let the first back press go back instead of closing.
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory("https://example.com/next");
        dialog.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        answers.clear();
        // After the load callbacks, the next back press blanks the page, dismisses the dialog and
        // sends an exit event on the kept open callback, which poll collects.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        dialog.onBackPressed();
        host.poll().forEach(r -> answers.add(r.toString()));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
        assertEquals(List.of("OK {\"type\":\"exit\"}"), answers);
    }
}
