/*
 * Holds the client's session state: a process-wide CookieManager filled from Set-Cookie headers,
 * an encrypted session id in the "COOKIE" shared preferences, and a Basic auth header built from
 * the configured credentials. storeCookies is fed response headers, while getCookies,
 * loadSessionId and getAuthHeader supply request headers. The cookie manager gets its accept-all
 * policy and becomes the default handler only during the first getInstance call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.beltera.locationsdk.config.CCLocationManager;
import com.beltera.locationsdk.util.SdkUtils;
import com.beltera.locationsdk.error.ConfigurationException;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

public class SessionManager {
    //Instance of the session manager
    private static volatile SessionManager instance = null;
    //Cookie manager shared by all requests
    private static CookieManager cookieManager = new CookieManager();
    private String sessionId = "";

    private SessionManager() {
    }

    //Get an instance of the session manager
    public static synchronized SessionManager getInstance() {
        // The cookie manager is set up only once, with the first instance.
        if (instance == null) {
            instance = new SessionManager();
            //Accept all cookies and make this the default cookie handler
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // As the JVM-wide default handler, the same store is also used by URLConnection-based
            // code in the process.
            CookieHandler.setDefault(cookieManager);
        }
        return instance;
    }

    /**
     * Saves session id to shared preferences
     */
    public static void saveSessionId(String sessionId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("COOKIE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        //The session id is first encrypted before being saved
        editor.putString("ondotSessionId", CryptoUtils.encryptData(sessionId, context));
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Loads the session id from storage
     */
    public static String loadSessionId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("COOKIE", Context.MODE_PRIVATE);
        return readSessionId(preferences, context);
    }

    /**
     * Reads the session id from shared preferences. A stored value is decrypted
     * with CryptoUtils; if none is stored, the legacy package key decryption is used.
     * @return decrypted session id, or an empty string without preferences
     */
    private static String readSessionId(SharedPreferences prefs, Context context) {
        String sessionKey = "ondotSessionId";
        // A null preferences object yields an empty id without any decryption.
        if (prefs == null) {
            return "";
        }

        String data = prefs.getString(sessionKey, "");
        // An empty stored value is routed to LegacyCryptoUtils instead of CryptoUtils, and its
        // result is returned as it is.
        if (TextUtils.isEmpty(data)) {
            String oldKey = "ondotSessionId";
            return LegacyCryptoUtils.decryptWithPackageKey(prefs.getString(oldKey, ""), context);
        }
        return CryptoUtils.decryptData(data, context);
    }

    /**
     * Builds a basic authentication header from the configured credentials
     * @return encoded header value, or an empty string without credentials
     */
    public String getAuthHeader(Context context) {
        String authKey = "";
        String authVal = "";
        String authHeader = "";
        try {
            // Settings are fetched again for each read. The header map must hold entries named
            // "key" and "value" for a header to be produced.
            if (CCLocationManager.getInstance(context).getSettings().getHeaders() != null) {
                authKey = CCLocationManager.getInstance(context).getSettings().getHeaders().get("key");
                authVal = CCLocationManager.getInstance(context).getSettings().getHeaders().get("value");
            }
            if (SdkUtils.isNotEmpty(authKey) && SdkUtils.isNotEmpty(authVal)) {
                String basicAuth = authKey + ":" + authVal;
                // For example, key user and value pw give user:pw, encoded as "Basic
                // dXNlcjpwdw==". NO_WRAP keeps line breaks out of the header value.
                authHeader = "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
            }
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        return authHeader;
    }

    /**
     * Returns a list of cookies from cookie manager
     * @return list of http cookies, or null when there are none
     */
    public List<HttpCookie> getCookies(Context context) {
        List<HttpCookie> list = null;
        // Returns null instead of an empty list, which getHeaders checks for. The list holds every
        // unexpired cookie in the store, regardless of URI.
        if (cookieManager.getCookieStore().getCookies().size() > 0) {
            list = cookieManager.getCookieStore().getCookies();
        }
        return list;
    }

    /**
     * Saves the session id header to shared preferences and adds
     * Set-Cookie headers to the cookie store
     */
    public void storeCookies(Map<String, String> headers, Context context) {
        if (headers != null && !headers.isEmpty()) {
            //Parse headers looking for ondot session cookie
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                //If we have a session id, save it
                if (value != null && name.equalsIgnoreCase("ondotSessionId")){
                    saveSessionId(value, context);
                }
                if ("Set-Cookie".equalsIgnoreCase(name)) {
                    // Only the first cookie parsed from the value is stored, under a null URI.
                    // Because headers maps one value per name, at most one Set-Cookie value is
                    // seen per response.
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(entry.getValue()).get(0));
                }
            }
        }
    }
}
