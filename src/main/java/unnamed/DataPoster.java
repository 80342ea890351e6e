/*
 * Wraps one POST request as a job: the constructor captures the body map, method, URL, broadcast
 * action and queue tag, and execute hands them to the shared HttpRequester, which builds and
 * queues the Volley request. Only the exact method string "post" sends anything. Any other value,
 * including null, makes execute return without a request, and the callback is never invoked.
 */
package unnamed;

import android.content.Context;

import com.beltera.locationsdk.error.GenericSdkException;
import com.beltera.locationsdk.error.HttpsSchemeException;
import com.beltera.locationsdk.error.PublicKeyMismatchException;
import com.beltera.locationsdk.logging.SdkLogger;

import java.util.Map;

public class DataPoster implements RequestJob{
    private Map<String, Object> params;
    /**
     * action starts as null, but the constructor always overwrites it. Its value later names the
     * Intent that is broadcast with the response.
     */
    private String method, url, tag, action = null;
    private final SdkLogger errorLogger = new SdkLogger(null);
    //Job that sends the given parameters to the given url
    public DataPoster(Map<String, Object> params, String method, String url, String action, String tag){
        this.params = params;
        this.method = method;
        this.action = action;
        this.tag = tag;
        this.url = url;
    }

    @Override
    public void execute(Context applicationContext, ApiCallback callback) {
        // equals is case-sensitive, so "POST" or "Post" is ignored like any other method.
        if(method != null && method.equals("post")) {       //Post Request
            // Setup failures are logged here and not rethrown, so the callback hears neither
            // success nor error for them. Failures of the request itself arrive later through
            // HttpRequester's error listener instead.
            try {
                HttpRequester.getInstance().sendRequest(applicationContext, params, url, tag, action, callback);
            } catch (HttpsSchemeException e) {
                errorLogger.logError("HttpConnector::performRequst", e.getMessage(), e);
            } catch (GenericSdkException e) {
                errorLogger.logError("HttpConnector::performRequst", e.getMessage(), e);
            } catch (NumberFormatException e) {
                errorLogger.logError("HttpConnector::performRequst", e.getMessage(), e);
            } catch (PublicKeyMismatchException e) {
                errorLogger.logError("HttpConnector::performRequst", "Error while posting data to Cbes due to public key mismatch: " + e.getMessage(), e);
            }
        }
    }
}
