/*
 * Tests the InAppProvisionSamsung plugin by calling its actions through CordovaHost, the way the
 * page's JavaScript would. Each test gets a fresh host in start(). call() sends one action and
 * insists on exactly one answer. push() builds the doubly Base64-encoded request that
 * sendPassRequestDataToSdk takes. SamsungPay.setStatus on the host's activity switches the device
 * into a not-ready state, and every action must then fail.
 */
package com.almeren.plugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import java.util.Base64;
import java.util.List;
import org.apache.cordova.CordovaHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppProvisionSamsungTest {
    /**
     * Arguments for generatePassThruDataFromApp: the last test reads the second, third and fourth
     * entries back as paymentNetwork, cardholderName and cardNickname.
     */
    private static final String CARD = "[\"1234\",\"VISA\",\"Jane Roe\",\"Travel\"]";
    private CordovaHost host;

    @Before
    public void start() {
        // A new host per test gives each test its own Cordova activity and plugin instances.
        host = CordovaHost.start();
    }

    private CordovaHost.Result call(String action, String args) {
        List<CordovaHost.Result> r = host.exec("InAppProvisionSamsung", action, args);
        // The failure message prints the whole result list, so an extra or missing callback shows
        // what was actually answered.
        assertEquals(r.toString(), 1, r.size());
        return r.get(0);
    }

    /**
     * b64 and json64 are inverses: text to UTF-8 bytes to standard Base64, and Base64 back to
     * UTF-8 text parsed as a JSON object.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    private static JSONObject json64(String s) throws Exception {
        return new JSONObject(new String(Base64.getDecoder().decode(s), UTF_8));
    }

    private CordovaHost.Result push(String cardDetail) {
        // cardDetail is pasted into the JSON without escaping, so it must not contain quotes. This
        // inner object is Base64-encoded as forWalletSdk, and the outer request is Base64-encoded
        // again as the single argument.
        String data = "{\"cardType\":\"CREDIT\",\"tokenizationProvider\":\"VTS\",\"cardDetail\":\"" + cardDetail + "\"}";
        String request = "{\"walletType\":\"Samsung_Pay\",\"forWalletSdk\":\"" + b64(data) + "\"}";
        return call("sendPassRequestDataToSdk", "[\"" + b64(request) + "\"]");
    }

    @Test
    public void checkDeviceEligibilityAnswersWhenSamsungPayIsReady() {
        // Result.toString is the status name, a space, then the message.
        assertEquals("OK walletDMId", call("checkDeviceEligibility", "[]").toString());
    }

    @Test
    public void sendPassRequestAddsTheCardSoItIsNoLongerEligible() {
        // Eligibility is asked by the last four digits. After a card ending in 1234 is pushed
        // (answer 0), 1234 turns ineligible while 9999 stays eligible.
        assertEquals("OK true", call("checkCardEligibility", "[\"1234\"]").toString());
        assertEquals("OK 0", push("4111111111111234").toString());
        assertEquals("OK false", call("checkCardEligibility", "[\"1234\"]").toString());
        assertEquals("OK true", call("checkCardEligibility", "[\"9999\"]").toString());
    }

    @Test
    public void generatePassThruDataSendsTheWalletPayloadUntilTheCardIsThere() throws Exception {
        CordovaHost.Result r = call("generatePassThruDataFromApp", CARD);
        // Status 1 is PluginResult.Status OK.
        assertEquals(1, r.status);
        // Three Base64 layers: the message is JSON whose walletData and passthruCardDataFromApp
        // fields are themselves Base64-encoded JSON.
        JSONObject payload = json64(r.message);
        assertEquals("Samsung_Pay", payload.getString("walletType"));
        JSONObject wallet = json64(payload.getString("walletData"));
        assertEquals(2, wallet.length()); // walletId and deviceId
        JSONObject card = json64(payload.getString("passthruCardDataFromApp"));
        assertEquals("VISA", card.getString("paymentNetwork"));
        assertEquals("Jane Roe", card.getString("cardholderName"));
        assertEquals("Travel", card.getString("cardNickname"));
        push("4111111111111234");
        // Once the same card has been pushed, the action answers with an error text instead of a
        // payload.
        assertEquals("Card already exists in wallet", call("generatePassThruDataFromApp", CARD).message);
    }

    @Test
    public void everyActionFailsWhileSamsungPayIsNotReady() {
        // From here on, each action reports not-ready with its own wording, and the push fails as
        // a whole.
        SamsungPay.setStatus(host.activity, SamsungPay.SPAY_NOT_READY);
        assertEquals("ERROR SPay not ready : 1", call("checkDeviceEligibility", "[]").toString());
        assertEquals("ERROR Error:-1, errorReason:1", call("checkCardEligibility", "[\"1234\"]").toString());
        assertEquals("ERROR Error Wallet not initialized", call("generatePassThruDataFromApp", CARD).toString());
        assertEquals("ERROR Push to wallet failed", push("4111111111111234").toString());
    }
}
