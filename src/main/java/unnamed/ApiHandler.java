/*
 * Builds and sends the server operations the location SDK performs, such as device registration,
 * session creation and user or location updates. Each public method calls buildRequest to get an
 * ApiRequest that merges the settings stored in CCLocationManager with the caller's parameters. It
 * then appends the operation id to a base URL derived from the configured server address. Finally
 * it hands both to the RequestExecutor singleton with method "post" and the caller's callback.
 * CCLocationManager settings must be initialized first; if reading them fails, the failure is
 * logged rather than thrown.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.beltera.locationsdk.config.CCLocationManager;
import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.ConnectorIdNullException;
import com.beltera.locationsdk.logging.SdkLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Handle server communications.
 */
public class ApiHandler {
    /**
     * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
     * create only one.
     */
    private static volatile ApiHandler instance = null;

    /**
     * Logger built with a null context in the constructor and used for every failure this class
     * reports.
     */
    private SdkLogger helper;

    /**
     * Returns the configured server URL followed by the fixed endpoint path, ending in "&" so
     * callers can append "opId=..." as the next query parameter. For example, registerDevice ends
     * up with "<server>/fiserver/cbes/perform.do?apiVersion=v2.0&opId=REGISTER_DEVICE".
     */
    private final String getCbesBaseUrl(Context context) {
        try {
            return CCLocationManager.getInstance(context).getSettings().getServerUrl() + "/fiserver/cbes/perform.do?apiVersion=v2.0&";

        } catch (ConfigurationException e) {
            helper.logError("CCApiHandler::getCbesBaseUrl", e.getMessage(), e);

            // On a settings failure the error is logged and null is returned instead of an
            // exception propagating to the caller.
            return null;
        }
    }

    /**
     * The default constructor is private to prevent any instance from being created from the outside of the class
     */
    private ApiHandler() {
        helper = new SdkLogger(null);
    }


    /**
     * Retrieve the class current instance
     *
     * @return the shared instance
     */
    public synchronized static ApiHandler getInstance() {
        if (instance == null) {
            instance = new ApiHandler();
        }

        return instance;
    }


    /**
     * Get a connector request object
     *
     * @param opId      - The operation (server-side) to perform
     * @param category  - The operation category to perform
     * @param action    - The action the response is broadcast under
     * @param params    - Additional parameters to add to the request
     * @param context   - The activity or application context
     * @return ApiRequest - The connector request object
     */
    private final ApiRequest buildRequest(String opId, String category, String action, Map<String, Object> params, Context context) {
        // A fresh map on every call, so the caller's params map is never modified; its entries are
        // copied in below.
        Map<String, Object> additionalParams = new HashMap<String, Object>();

        try {

            // Each setting is read from CCLocationManager separately. If any read throws
            // ConfigurationException, the keys after it are skipped, but the language and the
            // caller params below are still added.
            additionalParams.put("deviceUniqueId", CCLocationManager.getInstance(context).getSettings().getDeviceUniqueId());

            additionalParams.put("appToken", CCLocationManager.getInstance(context).getSettings().getAppToken());

            additionalParams.put("fiToken", CCLocationManager.getInstance(context).getSettings().getFiToken());


            String id = CCLocationManager.getInstance(context).getSettings().getSubscriberReferenceId();

            // The subscriber id is sent only when it is non-null and non-empty, and it is
            // percent-encoded with Uri.encode first, so a space becomes "%20".
            if (!TextUtils.isEmpty(id)) {

                additionalParams.put("subscriberReferenceId", Uri.encode(id));
            }

        } catch (ConfigurationException e) {
            helper.logError("CCApiHandler::getConnectorRequest", e.getMessage(), e);
        }

        // Always sent, taken from the device's default locale, e.g. "en"; it is added after the
        // settings block so it is present even when reading the settings failed.
        additionalParams.put("language", Locale.getDefault().getLanguage());

        // Caller params are copied last, so a caller key that shares a built-in key's name (e.g.
        // "language") replaces the built-in value; a null params map adds nothing.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                additionalParams.put(entry.getKey(), entry.getValue());
            }
        }

        ApiRequest request = new ApiRequest();

        request.setOpId(opId);
        request.setCategory(category);
        request.setAction(action);
        // The target is always SERVER, so RequestExecutor's non-null target check passes for every
        // request built here.
        request.setTarget(ApiTarget.SERVER);
        request.setParams(additionalParams);

        return request;
    }


    /**
     * Registers the device on the server
     *
     * @param action    - The action the response is broadcast under
     * @param context   - The activity or application context
     * @param callback  - The callback handling the server response
     * @param params    - Additional parameters to add to the request
     */
    public void registerDevice(String action, Context context, final ApiCallback callback, Map<String, Object> params) {
        // Operation id and category are both REGISTER_DEVICE; the action string travels on the
        // request, and the response goes to callback.
        ApiRequest request = buildRequest("REGISTER_DEVICE", "REGISTER_DEVICE", action, params, context);

        // The operation id appears twice: as a query parameter in this URL and inside the request
        // built above.
        String url = getCbesBaseUrl(context) + "opId=REGISTER_DEVICE";

        RequestExecutor controller = RequestExecutor.getInstance();

        // A ConnectorIdNullException is only logged, so the callback is not invoked in that case.
        try {
            controller.execute(request, url, context, "post", callback);
        } catch (ConnectorIdNullException e) {
            helper.logError("CCApiHandler::registerDevice", e.getMessage(), e);
        }
    }

    /**
     * Creates a server session; same flow as registerDevice, with operation and category
     * CREATE_SESSION.
     */
    public void createSession(String action, Context context, final ApiCallback callback, Map<String, Object> params) {
        ApiRequest request = buildRequest("CREATE_SESSION", "CREATE_SESSION", action, params, context);

        String url = getCbesBaseUrl(context) + "opId=CREATE_SESSION";

        RequestExecutor controller = RequestExecutor.getInstance();

        try {
            controller.execute(request, url, context, "post", callback);
        } catch (ConnectorIdNullException e) {
            helper.logError("CCApiHandler::createSession", e.getMessage(), e);
        }
    }

    /**
     * Fetches user information under category "appinfo"; the reply reaches callback.onSuccess or
     * onError through the executor's job.
     */
    public void getUserInfo(String action, Context context, final ApiCallback callback, Map<String, Object> params) {
        ApiRequest request = buildRequest("GET_USER_INFO", "appinfo", action, params, context);

        String url = getCbesBaseUrl(context) + "opId=GET_USER_INFO";

        RequestExecutor controller = RequestExecutor.getInstance();
        try {
            controller.execute(request, url, context, "post", callback);
        } catch (ConnectorIdNullException e) {
            helper.logError("CCApiHandler::getUserInfo", e.getMessage(), e);
        }
    }

    /**
     * Sends user information under category "appinfo"; params carries the values to store, merged
     * over the built-in keys.
     */
    public void setUserInfo(String action, Context context, final ApiCallback callback, Map<String, Object> params) {
        ApiRequest request = buildRequest("SET_USER_INFO", "appinfo", action, params, context);

        String url = getCbesBaseUrl(context) + "opId=SET_USER_INFO";

        RequestExecutor controller = RequestExecutor.getInstance();
        try {
            controller.execute(request, url, context, "post", callback);
        } catch (ConnectorIdNullException e) {
            helper.logError("CCApiHandler::getAppInfo", e.getMessage(), e);
        }
    }

    /**
     * Queries location monitoring under category "location"; here the callback is named listener
     * and the parameters data.
     */
    public void checkLocationMonitoring(String action, Context context, final ApiCallback listener, Map<String, Object> data) {
        ApiRequest request = buildRequest("CHECK_LOCATION_MONITORING", "location", action, data, context);

        String url = getCbesBaseUrl(context) + "opId=CHECK_LOCATION_MONITORING";

        RequestExecutor controller = RequestExecutor.getInstance();

        try {
            controller.execute(request, url, context, "post", listener);
        } catch (ConnectorIdNullException e) {
            helper.logError("CCApiHandler::checkLocationMonitoring", e.getMessage(), e);
        }
    }

    /**
     * Set the current user location
     *
     * @param data - <b>A valid</b> map object representing the set user location argument properties
     */
    public void setUserLocation(String action, Context context, final ApiCallback listener, Map<String, Object> data) {
        // Category "appinfo"; data must carry the location values, since without them only the
        // built-in keys are sent.
        ApiRequest request = buildRequest("SET_USER_LOCATION", "appinfo", action, data, context);

        String url = getCbesBaseUrl(context) + "opId=SET_USER_LOCATION";

        RequestExecutor controller = RequestExecutor.getInstance();

        try {
            controller.execute(request, url, context, "post", listener);
        } catch (ConnectorIdNullException e) {
            helper.logError("CCApiHandler::setUserLocation", e.getMessage(), e);
        }
    }


}
