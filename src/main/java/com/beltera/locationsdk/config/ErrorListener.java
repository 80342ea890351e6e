package com.beltera.locationsdk.config;

import java.util.List;

/**
 * Callback interface for receiving errors from the SDK.
 */
public interface ErrorListener {
    /**
     * One call may carry several codes; warnings from initialize arrive together in one list.
     */
    void onErrors(List<ErrorCode> errors);
}
