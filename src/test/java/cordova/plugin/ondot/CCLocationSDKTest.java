/*
 * Tests the CCLocationSDK plugin through CordovaHost against a local CbesServer that records the
 * SDK's requests by operation name. exec and await append every answer's string form to answers,
 * in arrival order. await first waits until the server has seen an operation, then polls for
 * answers sent after it. Tests that reach monitoring follow the same order: initialize with a
 * registered licence, wait for CHECK_LOCATION_MONITORING, then start or stop monitoring.
 */
package cordova.plugin.ondot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import cbes.CbesServer;

import com.beltera.locationsdk.location.CCLocationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CCLocationSDKTest {
    private CordovaHost host;
    private CbesServer server;
    /**
     * Tests compare this list whole, or clear it to ignore earlier answers.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        host = CordovaHost.start();
        // The 200 and 60000 given here are the distance and interval the location request is later
        // expected to carry in startSendsTheLocationAndAppliesTheAnswer.
        server = CbesServer.start(200, 60000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void exec(String action, String args) {
        // Keeps both the immediate answer and anything picked up by the poll that exec runs
        // afterwards.
        for (CordovaHost.Result r : host.exec("CCLocationSDK", action, args)) {
            answers.add(r.toString());
        }
    }

    private void await(String opId) throws Exception {
        // Some answers come after the server request. Three polls, each sleeping 50 ms and then
        // draining the main looper, give them time to arrive.
        SdkTestSupport.await(() -> server.lastRequest(opId) != null);
        for (int i = 0; i < 3; i++) {
            host.poll().forEach(r -> answers.add(r.toString()));
        }
    }

    private void initialize(String licenceKey) throws Exception {
        // The subscriberId contains a space; REGISTER_DEVICE later carries it percent-encoded as
        // sub%201.
        JSONObject config = new JSONObject().put("licenseKey", licenceKey).put("url", server.getUrl())
                .put("appToken", "app-token").put("fiToken", "fi-token").put("subscriberId", "sub 1")
                .put("sessionId", "session-1").put("authMode", "ssl_secured").put("deviceId", "device-1")
                .put("isDebuggable", false);
        // The configuration goes in as a JSON string inside the argument array, not as a nested
        // object.
        exec("initializeSDKWithConfigurations", new JSONArray().put(config.toString()).toString());
    }

    @Test
    public void pingEchoesItsMessage() {
        exec("pingPlugin", "[\"hello\"]");
        exec("pingPlugin", "[\"\"]");
        // An empty string is refused with EXPECT_NON_EMPTY_ARGUMENT rather than echoed.
        assertEquals(List.of("OK hello", "ERROR EXPECT_NON_EMPTY_ARGUMENT : Expected one non-empty string argument"), answers);
    }

    @Test
    public void initializeReportsTheFirstMissingValueAndRefusesAnUnknownLicence() {
        // appToken, fiToken and authMode are all empty, yet only the app token is reported, so it
        // is checked first and checking stops at the first failure.
        exec("initializeSDKWithConfigurations", "[\"{\\\"licenseKey\\\":\\\"k\\\",\\\"url\\\":\\\"u\\\",\\\"appToken\\\":\\\"\\\","
                + "\\\"fiToken\\\":\\\"\\\",\\\"subscriberId\\\":\\\"s\\\",\\\"sessionId\\\":\\\"i\\\",\\\"authMode\\\":\\\"\\\",\\\"isDebuggable\\\":false}\"]");
        assertEquals(List.of("ERROR CONFIG_APP_TOKEN_NULL : AppToken cannot be empty"), answers);
        answers.clear();
        exec("initializeSDKWithConfigurations", "[\"{}\"]");
        // With no licenseKey at all, the answer is org.json's missing-key message, so the key is
        // read before any validation.
        assertEquals(List.of("ERROR No value for licenseKey"), answers);
    }

    @Test
    public void unregisteredLicenceIsRefused() throws Exception {
        initialize("unregistered-key");
        assertEquals(List.of("ERROR Invalid license key. Please check with Examplesoft for valid license key."), answers);
        // A refused licence never reaches the server.
        assertEquals(null, server.lastRequest("REGISTER_DEVICE"));
    }

    @Test
    public void monitoringNeedsInitialize() {
        // Without initialize, both start and stop answer the same LOCATION_MANAGER_IS_NULL error.
        exec("startMonitoringLocation", "[\"x\"]");
        exec("stopMonitoringLocation", "[\"x\"]");
        assertEquals(List.of("ERROR LOCATION_MANAGER_IS_NULL : Location Manager is null",
                "ERROR LOCATION_MANAGER_IS_NULL : Location Manager is null"), answers);
    }

    @Test
    public void initializeRegistersTheDeviceAndChecksMonitoring() throws Exception {
        // The key from registerLicence, for the same subscriber id as the configuration, passes
        // the licence check that refuses unregistered-key.
        initialize(SdkTestSupport.registerLicence("test-licence", "sub 1"));
        await("CHECK_LOCATION_MONITORING");
        JSONObject register = server.lastRequest("REGISTER_DEVICE");
        assertEquals("device-1", register.getString("deviceUniqueId"));
        assertEquals("app-token", register.getString("appToken"));
        assertEquals("fi-token", register.getString("fiToken"));
        assertEquals("sub%201", register.getString("subscriberReferenceId"));
        // The first answer is the warning about a configured unique device id, delivered with
        // ERROR status.
        assertTrue(answers.get(0).startsWith("ERROR A unique device id is in use"));
        // the monitoring check's answer is broadcast under its own operation
        SdkTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "CHECK_LOCATION_MONITORING".equals(i.getAction())));
    }

    @Test
    public void startSendsTheLocationAndAppliesTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions, an enabled network provider and a last known fix let start obtain and
        // send a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-73.25);
        fix.setAccuracy(12);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        ServiceController<CCLocationService> service = Robolectric.buildService(CCLocationService.class);
        // With this setting, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
        // bindService to CCLocationService hands back the binder of the controller's instance, so
        // the plugin talks to the same service object the test later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CCLocationService.class), service.get().onBind(null));
        initialize(SdkTestSupport.registerLicence("test-licence", "sub 1"));
        await("CHECK_LOCATION_MONITORING");

        exec("startMonitoringLocation", "[\"x\"]");
        await("SET_USER_INFO");
        assertEquals("device-1", server.lastRequest("SET_USER_INFO").getJSONObject("user")
                .getJSONObject("primaryDevice").getString("deviceUniqueId"));
        // Robolectric only records the start, so the test takes the intent and drives the service
        // itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CCLocationService.class.getName(), started.getComponent().getClassName());

        service.withIntent(started).create().startCommand(0, 1);
        // Android 12 refuses PendingIntents that don't say whether they are mutable
        service.get().onTaskRemoved(null);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        alarms.forEach(alarm -> assertTrue(shadowOf(alarm.operation).isImmutable()));
        await("SET_USER_LOCATION");
        // 40.5 is the latitude of the fix set above.
        assertEquals(40.5, server.lastRequest("SET_USER_LOCATION").getDouble("latitude"), 0);
        // The SDK must ask for network updates every 60000 ms or 200 m, the values the server was
        // started with.
        SdkTestSupport.await(() -> shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == 60000 && r.getMinUpdateDistanceMeters() == 200));

        // The service is reported as running so stop finds it. Stop must then stop that service,
        // unbind once and send a new CHECK_LOCATION_MONITORING, which is detected by the recorded
        // request object changing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        JSONObject check = server.lastRequest("CHECK_LOCATION_MONITORING");
        exec("stopMonitoringLocation", "[\"x\"]");
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        SdkTestSupport.await(() -> server.lastRequest("CHECK_LOCATION_MONITORING") != check);
    }

    @Test
    public void startWithoutPermissionReportsLocationDisabled() throws Exception {
        // No permission is granted here. Start still sends SET_USER_INFO, then answers that
        // location is disabled.
        initialize(SdkTestSupport.registerLicence("test-licence", "sub 1"));
        await("CHECK_LOCATION_MONITORING");
        answers.clear();
        exec("startMonitoringLocation", "[\"x\"]");
        await("SET_USER_INFO");
        assertEquals(List.of("ERROR Location is disabled or its permission is not granted."), answers);
    }
}
