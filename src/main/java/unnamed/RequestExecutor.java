/*
 * Turns an ApiRequest into a RequestJob through RequestFactory and starts it with the caller's
 * callback. One shared instance handles every request, and execute is synchronized, so creating
 * and starting jobs for concurrent requests happens one call at a time.
 */
package unnamed;

import android.content.Context;

import com.beltera.locationsdk.error.ConnectorIdNullException;

/**
 * The connector request controller is responsible for executing request objects and routing them to their target
 */
public class RequestExecutor {

    private static volatile RequestExecutor instance = null;

    /**
     * Written on every execute call and read only within that same synchronized call.
     */
    private String post_method = null;

    /**
     * Returns the current class instance
     *
     * @return - A class instance
     */
    public synchronized static RequestExecutor getInstance() {
        if (instance == null) {
            instance = new RequestExecutor();
        }

        return instance;
    }

    private RequestExecutor() {
        //Do nothing
    }

    /**
     * Executes a connector request
     *
     * @param request       - a {@link ApiRequest} the connector controller needs to route
     * @param post_base_url - the Url where the request needs to be executed
     * @param context       - The application or activity context this action is being executed from
     * @param requestMethod - the request method, "POST" when null
     * @param callback      - The instance of the callback to handle the server response
     * @throws ConnectorIdNullException - this exception is thrown when executing a request without a target set on it
     */
    public synchronized void execute(ApiRequest request, String post_base_url, Context context, final String requestMethod, final ApiCallback callback) throws ConnectorIdNullException {

        // Checked before anything else, so a request without a target never reaches the factory.
        if (request.getTarget() == null)

            throw new ConnectorIdNullException();

        // The method string is passed through exactly as given, case included: ApiHandler sends
        // "post", and null becomes "POST".
        if (requestMethod != null) {
            post_method = requestMethod;
        } else {
            post_method = "POST";
        }

        //Retrieve the connector
        RequestJob connector = RequestFactory.create(context, request.getTarget(), request.getParams(),
                request.getExtra(), post_base_url, post_method, request.getAction(), request.getOpId());

        // The callback goes to the job, which reports the outcome; execute itself returns nothing.
        connector.execute(context, callback);
    }

}
