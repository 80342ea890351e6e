/*
 * Sends JSON POST requests through Volley and reports each outcome in two ways: a broadcast Intent
 * named by the caller's action, and an optional ApiCallback. sendRequest builds the body and wraps
 * it in a SessionJsonRequest that adds cookie, session and auth headers. It then sets the retry
 * and cache policy and obtains the shared RequestQueue from createRequestQueue. That queue is
 * static and is reused while the configured SSL mode and public key stay the same; a change builds
 * a new queue around a freshly created HttpClient. Each listener pair holds the context, action
 * and callback of a single request.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;
import com.beltera.locationsdk.config.CCLocationManager;
import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.GenericSdkException;
import com.beltera.locationsdk.error.HttpsSchemeException;
import com.beltera.locationsdk.error.PublicKeyMismatchException;
import com.beltera.locationsdk.logging.SdkLogger;

/**
 *
 * Singleton tasker class that sends HTTP Request to Cbes server. The HTTP Requester
 * uses Android Volley library to perform the Request.
 *
 */
public class HttpRequester {
    private static final SdkLogger errorLogger = new SdkLogger(null);
    //Instance of Http Requester
    private volatile static HttpRequester instance;
    //Volley Request Queue, created again only when the SSL mode or public key of its HTTP client changes
    private static RequestQueue requestQueue;
    /**
     * Key of the current queue: the SSL mode code concatenated with the public key. For example,
     * code 2 with key "abc" gives "2abc", which is compared with equals before the queue is
     * reused.
     */
    private static String requestQueueClient;

    private HttpRequester(){

    }
    //Get an instance of the HTTP Requester
    public static synchronized HttpRequester getInstance() {
        // The method is synchronized, so the null check and the assignment cannot race between
        // threads.
        if (instance == null) {
            instance = new HttpRequester();
        }
        return instance;
    }

    public static SdkLogger getErrorLogger() {
        return errorLogger;
    }

    /**
     * Creates a request Queue
     * @return request queue
     */
    private RequestQueue createRequestQueue(Context appContext) throws HttpsSchemeException, PublicKeyMismatchException {
        // If reading settings throws ConfigurationException, both variables stay null. Execution
        // continues to build a stack with that client and records a null key, so the next call
        // never matches and rebuilds.
        HttpClient httpClient = null;
        String client = null;
        try {
            HttpClientFactory httpClientFactory = new HttpClientFactory();
            //Create an Http Client which also supports Public Key Pinning

            int sslMode = CCLocationManager.getInstance(appContext).getSettings().getSslMode().getCode();
            String publicKey = getPublicKey(appContext);
            client = sslMode + publicKey;
            // Reuse requires both an existing queue and an identical mode-and-key string.
            if (requestQueue != null && client.equals(requestQueueClient)) {
                return requestQueue;
            }
            // HttpsSchemeException and PublicKeyMismatchException from the factory are not caught
            // here; they propagate through sendRequest to its caller.
            httpClient = httpClientFactory.createClient(sslMode, publicKey, appContext);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        //Create an HTTP Stack to allow Public Key pinning
        HttpStack stack = new HttpClientStack(httpClient);
        // Volley.newRequestQueue starts the queue's threads. The static field and its key are
        // updated together so that later calls with the same settings reuse this queue.
        requestQueue = Volley.newRequestQueue(appContext, stack);
        requestQueueClient = client;
        return requestQueue;
    }

    /**
     * Retrieves the Cbes site public key from the configuration class
     * @return publicKey
     */
    private final String getPublicKey(Context context) {
        String publicKey = "";
        try {
            publicKey = CCLocationManager.getInstance(context).getSettings().getPublicKey();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    //This method sends an HTTP POST request to the given URL
    public void sendRequest(Context applicationContext, Map<String, Object> params, String url, String tag, String action, ApiCallback apiCallback)
            throws HttpsSchemeException, GenericSdkException, PublicKeyMismatchException {
        //Get Json response listener
        HttpJsonResponseListener jsonsResponseListener = new HttpJsonResponseListener(applicationContext, action, apiCallback);
        //Get error response listener
        HttpResponseErrorListener errorListener = new HttpResponseErrorListener(applicationContext, action, apiCallback);
        //Construct an HTTP JsonObject  Request
        JSONObject jsonObject = null;
        try {
            // If construction throws, jsonObject stays null and the request is still built with
            // it.
            jsonObject = new JSONObject(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Use a customized Json object request to handle session cookies
        SessionJsonRequest request = new SessionJsonRequest(Request.Method.POST, jsonObject, url, applicationContext, jsonsResponseListener, errorListener);
        //Add tag
        request.setTag(tag);
        //Use a custom retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy gives a 30000 ms initial timeout and up to 3 retries, so one call can
        // reach the server four times. With the default multiplier of 1 the timeout doubles each
        // attempt: 30, 60, 120, 240 s. Caching is off so that replies are never served from cache.
        request.setShouldCache(false);
        //Acquired Volley request queue
        RequestQueue requestQueue = createRequestQueue(applicationContext);
        // add hands the request to Volley's worker threads; the listeners below are invoked later,
        // not during this call.
        requestQueue.add(request);
    }

    /**
     * This response listener is triggered in case the request succeeds.
     */
    class HttpJsonResponseListener implements Response.Listener<JSONObject> {

        private Context context;
        private String  action;
        private ApiCallback callback;

        public HttpJsonResponseListener(Context context, String action, ApiCallback apiCallback){
            this.context = context;
            this.action = action;
            callback = apiCallback;
        }

        @Override
        public void onResponse(JSONObject response) {
            // The broadcast goes out first and even when callback is null, so receivers get the
            // raw JSON regardless of the callback.
            Intent intent = new Intent(action);
            String jsonString = response.toString();
            intent.putExtra("RESPONSE_RESULT", jsonString);
            context.sendBroadcast(intent);
            try {
                if(callback != null){
                    //JSON string parsing to JAVA Map
                    callback.onSuccess(JsonUtils.jsonStringToMap(response.toString()));
                }
            } catch (JSONException e) {
                errorLogger.logError("OndotVolleyHttpHandler::HttpJsonResponseListener::onResponse", "Error while parsing JSON string", e);
            }
        }
    }

    /**
     * Response listener triggered when an error occurs
     */
    class HttpResponseErrorListener implements Response.ErrorListener {

        private Context context;
        private String  action;
        private ApiCallback callback;

        public HttpResponseErrorListener(Context context, String action, ApiCallback apiCallback){
            this.context = context;
            this.action = action;
            callback = apiCallback;
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            // The failure body carries status "2" and the Volley error message; receivers and the
            // callback get the same JSON string.
            JSONObject message = new JSONObject();
            try {
                message.put("status", "2");
                message.put("message", error.getMessage());

                if(callback != null){
                    //Every failed request is reported with code 440
                    callback.onError(440, message.toString());
                }
            } catch (JSONException e) {
                errorLogger.logError("OndotVolleyHttpHandler::HttpResponseErrorListener::onErrorResponse", "Error while constructing failure message: " + error.getMessage(), e);
            }
            // The broadcast follows the try block, so receivers are notified even if building the
            // message failed. In that case they get whatever fields were put before the exception.
            Intent intent = new Intent(action);
            intent.putExtra("RESPONSE_RESULT", message.toString());
            context.sendBroadcast(intent);
        }
    }
}
