/*
 * Mutable holder for one request: operation id, category, action, parameters and target.
 * ApiHandler fills it, and RequestExecutor reads it when building the job.
 */
package unnamed;

import java.util.Map;

/**
 * Represents an instance of a connector request object
 * This class provides a structure to represent a connector request object
 */
public class ApiRequest {

    /**
     * Action string passed through to the job that executes the request.
     */
    private String action;
    /**
     * The operation id
     */
    private String opId;

    /**
     * The category of the operation
     */
    private String category;
    /**
     * The list of additional parameters to include in a request
     */
    private Map<String, Object> params;
    /**
     * The list of extra values to include in the request
     */
    private Map<String, Object> extra;
    /**
     * The target type of the request
     */
    private ApiTarget target;
    private String path = null;


    /**
     * Read by RequestExecutor, which refuses a request whose target is null.
     */
    public ApiTarget getTarget() {
        return this.target;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public void setParams(Map<String, Object> params) {
        // Stores the map reference itself, so later changes to the caller's map are visible
        // through getParams.
        this.params = params;
    }

    public void setTarget(ApiTarget target) {
        this.target = target;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getOpId() {
        return opId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }


}
