package com.beltera.locationsdk.config;

import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.SdkException;

/**
 * start() requires an initialized, ready session; stop() does not.
 */
public interface SdkLifecycle {
    /**
     * Stops location tracking
     */
    void stop() throws SdkException;

    /**
     *  start location tracking
     * @throws ConfigurationException sdk is not properly initialized.
     */
    void start() throws ConfigurationException;
}
