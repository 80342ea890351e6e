/*
 * Creates the job that carries out a request; every request becomes a DataPoster, whatever its
 * target.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * The connector factory class is responsible for creating the connectors at runtime
 */
public class RequestFactory {

    /**
     * Public static method that allows creation of the connector instances
     *
     * @param apiTarget     - The target of the request
     * @param params        - A map of additional parameters
     * @param options       - A map of extra values of the request
     * @param post_base_url - The url the request is sent to
     * @param requestMethod - The request method
     * @param action        - The action the response is broadcast under
     * @param requestType   - The operation id of the request
     * @return RequestJob - The connector executing the request
     */
    public static RequestJob create(Context context, ApiTarget apiTarget, Map<String, Object> params,
                                    Map<String, Object> options, String post_base_url, String requestMethod, String action, String requestType) {

        RequestJob connector = null;

        // DataPoster receives the params, method, URL, action and operation id (passed here as
        // requestType); the context, target and options arguments do not reach it.
        connector = new DataPoster(params, requestMethod, post_base_url,action,requestType);

        return connector;
    }

}
