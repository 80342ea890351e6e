/*
 * Robolectric tests that drive the wallet push-provisioning Cordova plug-in through CordovaHost.
 * They call actions by name with JSON argument strings and check each result's status, message and
 * callback id. TapAndPayClient serves as a controllable wallet: tests add tokens in chosen states
 * or remove the wallet, then check how the answers change.
 */
package com.almeren.plugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import java.util.Base64;
import java.util.List;
import org.apache.cordova.CordovaHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InAppProvisionGoogleTest {
    /**
     * Service name passed to exec and used as the prefix of callback ids, e.g. G + "1".
     */
    private static final String G = "InAppProvisionGoogle";
    /**
     * Positional arguments for generatePassThruDataFromApp: network, cardholder name and nickname.
     */
    private static final String CARD = "[\"VISA\",\"Jane Roe\",\"Travel\"]";
    private CordovaHost host;

    @Before
    public void start() {
        host = CordovaHost.start();
    }

    /**
     * Fails with the list's text when an action gave no result or more than one.
     */
    private static CordovaHost.Result one(List<CordovaHost.Result> r) {
        assertEquals(r.toString(), 1, r.size());
        return r.get(0);
    }

    private CordovaHost.Result call(String action, String args) {
        return one(host.exec(G, action, args));
    }

    private String cardStatus(String lastFour) throws Exception {
        // Keeps only the status field of the JSON that checkCardEligibility returns for the given
        // last digits.
        return new JSONObject(call("checkCardEligibility", "[\"" + lastFour + "\"]").message).getString("status");
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    private static JSONObject json64(String s) throws Exception {
        return new JSONObject(new String(Base64.getDecoder().decode(s), UTF_8));
    }

    /** Answers the wallet screen started for request code 200; returns what reached the page. */
    private CordovaHost.Result answer(int resultCode) {
        // Takes the activity the plug-in started for a result. Its request code must be 200.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        shadowOf(host.activity).receiveResult(started.intent, resultCode, null);
        // The wallet answer arrives asynchronously, so it is read from poll rather than from an
        // exec return value.
        return one(host.poll());
    }

    @Test
    public void checkDeviceEligibilityAnswersTheWalletIdOrTheNoWalletStatus() {
        CordovaHost.Result r = call("checkDeviceEligibility", "[]");
        // Status 1 is Cordova's OK and 9 its ERROR. With a wallet present, the message is a
        // non-empty wallet id.
        assertEquals(1, r.status);
        assertTrue(r.message.length() > 0);
        TapAndPayClient.removeWallet(host.activity);
        r = call("checkDeviceEligibility", "[]");
        assertEquals(9, r.status);
        assertTrue(r.message, r.message.startsWith("15002"));
    }

    @Test
    public void checkCardEligibilityReadsTheStateOfTheMatchingToken() throws Exception {
        assertEquals("eligible", cardStatus("1234"));
        // addToken takes last digits and a state number and returns the token id. In these tests,
        // state 3 reads as needs-identity-verification and state 4 as already-in-wallet.
        String pending = TapAndPayClient.addToken(host.activity, "1234", 3);
        JSONObject r = new JSONObject(call("checkCardEligibility", "[\"1234\"]").message);
        assertEquals("needs-identity-verification", r.getString("status"));
        assertEquals(pending, r.getString("issuerToken"));
        TapAndPayClient.addToken(host.activity, "5678", 4);
        assertEquals("already-in-wallet", cardStatus("5678"));
    }

    @Test
    public void generatePassThruDataSendsTheWalletPayloadUnderCode300() throws Exception {
        String walletId = call("checkDeviceEligibility", "[]").message;
        CordovaHost.Result r = call("generatePassThruDataFromApp", CARD);
        assertEquals(1, r.status);
        // The payload is nested: a Base64 field of the message holds JSON carrying walletType and
        // two more Base64 JSON fields.
        JSONObject payload = json64(new JSONObject(r.message).getString("passthrufromapp_wallet_information"));
        assertEquals("Google_Pay", payload.getString("walletType"));
        assertEquals(walletId, json64(payload.getString("walletData")).getString("walletId"));
        JSONObject card = json64(payload.getString("passthruCardDataFromApp"));
        assertEquals("VISA", card.getString("paymentNetwork"));
        assertEquals("Jane Roe", card.getString("cardholderName"));
        assertEquals("Travel", card.getString("cardNickname"));
    }

    @Test
    public void generatePassThruDataReportsTokenInWalletAndNoWallet() {
        // The plug-in asks with no last digits, so a token without them is the one that matches.
        TapAndPayClient.addToken(host.activity, null, 5);
        CordovaHost.Result r = call("generatePassThruDataFromApp", CARD);
        assertEquals(9, r.status);
        assertEquals("TOKEN EXISTS IN WALLET", r.message);
        TapAndPayClient.removeWallet(host.activity);
        assertEquals("WALLET NOT INTIALIZED", call("generatePassThruDataFromApp", CARD).message);
    }

    @Test
    public void sendPassRequestPushesTheCardAndTheDataChangeListenerHearsIt() throws Exception {
        assertTrue(host.exec(G, "registerDataChangeListener", "[]").isEmpty());
        String card = "{\"opc\":\"T1BD\",\"displayName\":\"Travel\",\"cardholderName\":\"Jane Roe\","
                + "\"lastDigits\":\"1234\",\"phoneNumber\":\"5550100\",\"cardNetwork\":\"VISA\",\"userAddress\":"
                + "{\"line1\":\"1 Main St\",\"city\":\"Springfield\",\"state\":\"IL\",\"country\":\"US\",\"postalCode\":\"62701\"}}";
        // The argument is Base64 JSON whose forWalletSdk field is itself Base64 of the card JSON,
        // so the card is encoded twice.
        CordovaHost.Result changed = one(host.exec(G, "sendPassRequestDataToSdk",
                "[\"" + b64("{\"forWalletSdk\":\"" + b64(card) + "\"}") + "\"]"));
        // Pushing the card first fires the listener registered above on callback 1, which is kept
        // so it can fire again. The provisioning outcome then arrives on callback 2.
        assertEquals(G + "1", changed.callbackId);
        assertTrue(changed.keep);
        CordovaHost.Result done = answer(Activity.RESULT_OK);
        assertEquals(G + "2", done.callbackId);
        assertEquals("OK success (kept)", done.toString());
        assertEquals("already-in-wallet", cardStatus("1234"));
    }

    @Test
    public void provisionerWithoutCallbackIgnoresWalletChanges() {
        // With a null callback, the test passes as long as idling the looper after a wallet change
        // throws nothing.
        PushProvisioner.create(TapAndPay.getClient(host.activity), null, host.activity);
        TapAndPayClient.addToken(host.activity, "1234", 5);
        ShadowLooper.idleMainLooper(); // the change reaches the provisioner's listener, which drops it
    }

    @Test
    public void continuePendingTokenizeResumesTheTokenAndAnswersCancel() throws Exception {
        // The resume arguments are the pending token's id, the network and the cardholder name.
        String args = "[\"" + TapAndPayClient.addToken(host.activity, "4321", 3) + "\",\"MASTERCARD\",\"Jane Roe\"]";
        assertTrue(host.exec(G, "continuePendingTokenize", args).isEmpty());
        assertEquals("OK success (kept)", answer(Activity.RESULT_OK).toString());
        assertEquals("already-in-wallet", cardStatus("4321"));
        host.exec(G, "continuePendingTokenize", args);
        // RESULT_CANCELED turns into an ERROR result with the message canceled, and the callback
        // is still kept.
        assertEquals("ERROR canceled (kept)", answer(Activity.RESULT_CANCELED).toString());
    }
}
