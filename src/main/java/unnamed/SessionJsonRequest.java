/*
 * A Volley JSON request that carries session state in both directions. Volley calls getHeaders
 * before sending; it builds the Cookie, session id and Authorization headers from SessionManager.
 * parseNetworkResponse passes every response's headers to SessionManager before the default JSON
 * parsing. As a result, a later request sends the cookies and session id stored from earlier
 * responses.
 */
package unnamed;

import android.content.Context;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * This Custom implementation of HTTPJson Request is used to
 * pick valid cookies from the cookie store and also to detect
 * changes to a user session.
 */
public class SessionJsonRequest extends JsonObjectRequest {

    private final JSONObject body;
    private final Context context;

    public SessionJsonRequest(int method, JSONObject jsonRequest, String url, Context context,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        //Set the same values provided by the JSON Object request, but with additional
        //context object which helps to deal with Cookies
        super(method, url, jsonRequest, listener, errorListener);
        this.body = jsonRequest;
        this.context = context;
    }

    /**
     * Stores the session id and the cookies of the incoming
     * response headers before the response is parsed.
     */
    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        //Store the response headers in Manager
        SessionManager.getInstance().storeCookies(response.headers, context);
        // Storing runs before parsing, so cookies and the session id are kept even if the body
        // fails to parse as JSON.
        return super.parseNetworkResponse(response);
    }

    /**
     * This override is used to inject the current Cookies in the
     * in the HTTP request Headers.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        //Acquire cookies from manager
        List<HttpCookie> cookies = SessionManager.getInstance().getCookies(context);
        // 0x1e is only the initial capacity; the builder grows as needed.
        StringBuilder buffer = new StringBuilder(0x1e);
        if (cookies != null) {
            for (HttpCookie cookie : cookies) {
                // Each cookie is written in HttpCookie.toString form and followed by a semicolon.
                // The decrypted session id is appended last without a name, giving for example
                // a=1;b=2;<id>.
                buffer.append(cookie.toString());
                buffer.append(";");
            }
        }
        // This call only ensures that the manager exists and its cookie handler is installed,
        // since loadSessionId is static.
        SessionManager.getInstance();
        buffer.append(SessionManager.loadSessionId(context));
        //Inject saved session id
        headers.put("ondotSessionId", SessionManager.loadSessionId(context));
        headers.put("Cookie", buffer.toString());
        // getAuthHeader reads the settings each time it is called. An empty result means no
        // credentials, so no Authorization header is added.
        if (!SessionManager.getInstance().getAuthHeader(context).equalsIgnoreCase("")) {
            //Inject authentication header
            headers.put("Authorization", SessionManager.getInstance().getAuthHeader(context));
        }
        //Return the generated headers
        return headers;
    }
}
