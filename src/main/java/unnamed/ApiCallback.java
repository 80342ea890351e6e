/*
 * Receives a request's outcome once RequestExecutor has dispatched it: either a result map on
 * success, or an error code with its message.
 */
package unnamed;

import java.util.Map;

/**
 * Interface that, when implemented, provides a way to handle the response of a server or database request.
 */
public interface ApiCallback {

    public void onSuccess(Map<String, Object> result);

    public void onError(int code, String msg);

}
