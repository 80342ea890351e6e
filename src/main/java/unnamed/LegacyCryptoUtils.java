/*
 * Reads values stored in the older encrypted form. Both public methods go through decrypt and
 * differ only in the seed the key is derived from and in whether a failure comes back as "" or
 * null.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The legacy form: Base64 of AES/ECB/PKCS5Padding cipher text, under a 128-bit key taken from the
 * SHA-256 of a seed (the package name, or the SDK's default key for licence keys).
 */
public class LegacyCryptoUtils {

    private static final String DEFAULT_KEY = "com.beltera.locationsdk";

    /**
     * @return the decrypted value, or "" when there is none or it cannot be decrypted
     */
    public static String decryptWithPackageKey(String data, Context context) {
        String value = decrypt(data, context.getPackageName());
        return value == null ? "" : value;
    }

    /**
     * @return the decrypted licence value, or null when the key cannot be decrypted
     */
    public static String decryptWithDefaultKey(String data, Context context) {
        return decrypt(data, DEFAULT_KEY);
    }

    private static String decrypt(String data, String seed) {
        try {
            // Only the first 16 of the 32 digest bytes are kept, which gives an AES-128 key. The
            // same seed always yields the same key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
