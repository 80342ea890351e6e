/*
 * Encrypts and decrypts strings with AES-GCM under one per-app key, which getKey creates on first
 * use and reads back from SharedPreferences afterwards. Each encryption draws a fresh 12-byte IV
 * and puts it first in the output. decryptData therefore splits the same layout and needs no
 * separately stored IV. Both calls must reach the same preferences file, or decryption yields "".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of values the SDK stores, with a random key made once per app and kept in
 * its preferences. The result is Base64 of the IV followed by the cipher text.
 */
public class CryptoUtils {

    private static final String PREFS = "SDK_PREFRENCES";
    private static final String KEY_NAME = "PREFS_DATA_KEY";
    private static final int IV_LENGTH = 12;

    public static String encryptData(String data, Context context) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits, and doFinal appends the tag to the cipher text.
            // So n bytes of text become 12 + n + 16 bytes before Base64, e.g. 5 bytes give 33.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the decrypted value, or "" when the data cannot be decrypted with this app's key
     */
    public static String decryptData(String data, Context context) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // The cipher text starts right after the IV. A wrong key or altered bytes fail the tag
            // check with AEADBadTagException, which is a GeneralSecurityException.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different key, which
     * would leave data encrypted under the first key unreadable.
     */
    private static synchronized SecretKey getKey(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_NAME, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefs.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }
}
