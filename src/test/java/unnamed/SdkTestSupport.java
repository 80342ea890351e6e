/*
 * Test helpers that put the SDK's singletons back to a blank state, encrypt a licence value the
 * way the SDK expects, and poll the main looper until an asynchronous answer arrives.
 */
package unnamed;

import android.util.Base64;

import com.beltera.locationsdk.config.ErrorCode;
import com.beltera.locationsdk.config.CCLocationManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the SDK's tests: the singletons' state between tests, a test's own licence, waiting for answers. */
public class SdkTestSupport {

    /** Forgets the SDK's process-wide state, which outlives a test in Robolectric's sandbox. */
    public static void reset() {
        // Clearing the static field makes the next getInstance build a new manager instead of
        // reusing the last test's.
        ReflectionHelpers.setStaticField(CCLocationManager.class, "instance", null);
        SdkState.getInstance().setPaused(false);
        SdkState.getInstance().setActive(false);
        SdkState.getInstance().setReady(false);
        SdkConstants.knownSubscriberKeys.clear();
        // ErrorCode constants carry a mutable message, so a message set in one test would
        // otherwise leak into the next.
        for (ErrorCode code : ErrorCode.values()) {
            code.setMessage(null);
        }
    }

    /** Registers the test's own licence value and gives the key that decrypts to it. */
    public static String registerLicence(String value, String subscriber) throws Exception {
        // The AES-128 key is the first 16 bytes of a SHA-256 of a fixed string; with PKCS5
        // padding, "licence-1" (9 bytes) becomes one 16-byte block, which is 24 Base64 characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("com.beltera.locationsdk".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        SdkConstants.knownSubscriberKeys.put(value, subscriber);
        return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** Idles the main looper, where Volley delivers answers, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once; 200 rounds of 50 ms give the limit.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in 10 s");
        }
    }
}
