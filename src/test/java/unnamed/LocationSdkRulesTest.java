/*
 * Robolectric tests that drive the location SDK's manager, API handler, session storage, trust
 * manager and location service against a local CbesServer, and check which ErrorCode values they
 * report. Every test first clears the SDK's process-wide state with SdkTestSupport.reset and
 * starts a fresh server on a free port, which is stopped afterwards. The config helper points a
 * LocationConfig at that server and routes the SDK's callback into the errors list, so tests
 * assert on what the SDK reported. Answers arrive on the main looper, so tests wait for them with
 * SdkTestSupport.await instead of asserting at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import cbes.CbesServer;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;

import com.beltera.locationsdk.config.ErrorCode;
import com.beltera.locationsdk.config.LocationConfig;
import com.beltera.locationsdk.config.CCLocationManager;
import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.location.CCLocationService;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSdkRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every ErrorCode the SDK passes to the config callback; addAll means the callback hands over
     * a whole collection of codes at once.
     */
    private final List<ErrorCode> errors = new ArrayList<>();
    private CbesServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        // Answers SET_USER_LOCATION with minimumDistance 200 and maximumTime 60000.
        server = CbesServer.start(200, 60000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LocationConfig config(String licenceKey, String device) {
        LocationConfig config = new LocationConfig();
        config.setLicenseKey(licenceKey);
        config.setServerUrl(server.getUrl());
        config.setAppToken("app-token");
        config.setSecondaryToken("fi-token");
        config.setSubscriberReferenceId("sub-1");
        config.setSessionId("session-1");
        config.setDeviceUniqueId(device);
        config.setCallback(errors::addAll);
        return config;
    }

    private CCLocationManager initialize(String device) throws Exception {
        CCLocationManager manager = CCLocationManager.getInstance(ctx);
        // The licence is registered again on every call because reset clears knownSubscriberKeys
        // before each test.
        manager.initialize(config(SdkTestSupport.registerLicence("licence-1", "sub-1"), device));
        return manager;
    }

    @Test
    public void licenceIsRefusedUnlessItsValueIsKnown() throws Exception {
        String key = SdkTestSupport.registerLicence("licence-1", "sub-1");
        // The key is still a correct encryption of "licence-1", so the first refusal can only come
        // from the value no longer being registered.
        SdkConstants.knownSubscriberKeys.clear();
        CCLocationManager manager = CCLocationManager.getInstance(ctx);
        assertThrows(ConfigurationException.class, () -> manager.initialize(config(key, "phone-1")));
        // Registered again so that the next refusal is about the key itself, not about an unknown
        // value.
        SdkTestSupport.registerLicence("licence-1", "sub-1");
        assertThrows(ConfigurationException.class, () -> manager.initialize(config("not-a-licence!", "phone-1")));
        assertThrows(ConfigurationException.class, manager::getSettings);
        // Refusals reach the caller only as exceptions; none of them goes through the config
        // callback.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void serverAnswersDriveTheManager() throws Exception {
        // phone-1 becomes the subscriber's primary device through the SDK's own SET_USER_INFO
        initialize("phone-1").start();
        // Waiting here lets phone-1's registration finish; the server's primary-device map
        // outlives reset, so phone-2 below meets a subscriber that already has a primary device.
        SdkTestSupport.await(() -> errors.contains(ErrorCode.CC_LOCATION_DISABLED));
        SdkTestSupport.reset();
        // Cleared so the next wait only sees codes reported for phone-2.
        errors.clear();
        CCLocationManager manager = initialize("phone-2");
        SdkTestSupport.await(() -> errors.contains(ErrorCode.CC_DEVICE_NOT_PRIMARY));

        HashMap<String, Object> params = new HashMap<>();
        // A null value is kept in the HashMap, so the server's isNull check refuses with
        // responseCode 2 and messageCode MISSING_SUBSCRIBER_REFERENCE_ID.
        params.put("subscriberReferenceId", null);
        ApiHandler.getInstance().getUserInfo("GET_USER_INFO", ctx, manager.apiResponseListener, params);
        SdkTestSupport.await(() -> errors.contains(ErrorCode.CC_API_ERROR));
        // The manager is expected to copy the server's messageCode into the enum constant's
        // message, which reset clears again before the next test.
        assertEquals("MISSING_SUBSCRIBER_REFERENCE_ID", ErrorCode.CC_API_ERROR.getMessage());
    }

    @Test
    public void sessionIdIsKeptEncryptedAndSentBack() throws Exception {
        CCLocationManager manager = initialize("phone-1");
        ApiHandler.getInstance().createSession("GET_USER_INFO", ctx, manager.apiResponseListener, new HashMap<>());
        // Only the SDK entering the paused state shows that the session answer has been handled.
        SdkTestSupport.await(SdkState.getInstance()::isPaused);
        String id = SessionManager.loadSessionId(ctx);
        assertFalse(id.isEmpty());
        // The stored preference must not contain the id in plain text, so the id is kept
        // transformed.
        assertFalse(ctx.getSharedPreferences("COOKIE", 0).getString("ondotSessionId", "").contains(id));
        // the answer to CREATE_SESSION makes the manager check monitoring again, with the kept id
        SdkTestSupport.await(() -> id.equals(server.lastHeader("CHECK_LOCATION_MONITORING", "ondotSessionId")));
    }

    @Test
    public void requestsKeepTheirMethodAndShareOneQueue() throws Exception {
        // A request built with PUT must still report PUT rather than a fixed method.
        assertEquals(Request.Method.PUT, new SessionJsonRequest(Request.Method.PUT, new JSONObject(), server.getUrl(), ctx, null, null).getMethod());
        CCLocationManager manager = initialize("phone-1");
        // Counted after initialize, so any queue the SDK creates on start-up is already in the
        // count.
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        for (int i = 0; i < 3; i++) {
            ApiHandler.getInstance().getUserInfo("GET_USER_INFO", ctx, manager.apiResponseListener, new HashMap<>());
        }
        // Three more calls leave the number of Volley dispatcher threads unchanged, so they reuse
        // the existing queue instead of starting new ones.
        assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void pinnedServerIsTrustedOnlyWithItsOwnKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate[] chain = {generator.generate(pair.getPrivate())};
        // The pinned form is the Base64 of the public key's encoded bytes, without line breaks;
        // otherKey comes from a different EC key, so it can never match.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String otherKey = Base64.encodeToString(KeyPairGenerator.getInstance("EC").generateKeyPair()
                .getPublic().getEncoded(), Base64.NO_WRAP);
        // Built before the trust store property is set; the test expects this instance to refuse
        // the chain even though its key matches.
        HostTrustManager platformDefault = new HostTrustManager(key);

        File store = File.createTempFile("trust", ".jks");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("cbes", chain[0]);
        try (FileOutputStream out = new FileOutputStream(store)) {
            keyStore.store(out, "changeit".toCharArray());
        }
        // Points the JVM's default trust store at a JKS file that holds only the self-signed
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        try {
            // A matching key and a trusted certificate together must pass without an exception.
            new HostTrustManager(key).checkServerTrusted(chain, "RSA");
            assertThrows(CertificateException.class, () -> new HostTrustManager(otherKey).checkServerTrusted(chain, "RSA"));
            assertThrows(CertificateException.class, () -> platformDefault.checkServerTrusted(chain, "RSA"));
        } finally {
            // Cleared in finally so later tests use the normal trust store even when an assertion
            // fails.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStoreType");
            store.delete();
        }
    }

    @Test
    public void locationServiceReportsNetworkAndServerFailures() throws Exception {
        initialize("phone-1");
        Intent intent = new Intent(ctx, CCLocationService.class).putExtra("startWithLocationUpdate", true);
        CCLocationService service = Robolectric.buildService(CCLocationService.class, intent).create().startCommand(0, 1).get();
        Location fix = new Location("network");
        fix.setLatitude(40.5);
        fix.setLongitude(-73.25);
        ConnectivityManager connectivity = ctx.getSystemService(ConnectivityManager.class);
        // Kept so the connection can be restored for the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.updateLocation(fix, false, "test");
        // Asserted without waiting, so a missing network must be reported synchronously inside
        // updateLocation.
        assertTrue(errors.contains(ErrorCode.CC_NETWORK_NOT_REACHABLE));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the server gone, the request fails and the service is expected to report
        // CC_SERVER_INTERNAL_ERROR once Volley delivers the failure.
        server.stop();
        service.updateLocation(fix, false, "test");
        SdkTestSupport.await(() -> errors.contains(ErrorCode.CC_SERVER_INTERNAL_ERROR));
    }
}
