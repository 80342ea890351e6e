/*
 * Holds an SdkConfig together with its context and a logger built from that context, all fixed at
 * construction.
 */
package unnamed;

import android.content.Context;

import com.beltera.locationsdk.config.SdkConfig;
import com.beltera.locationsdk.logging.SdkLogger;

public class SessionContext {

    private final Context context;
    private final SdkConfig config;
    private final SdkLogger helper;

    public SessionContext(SdkConfig config) {
        this.context = config.getContext();
        helper = new SdkLogger(context);
        this.config = config;
    }

    public Context getContext() {
        return context;
    }

    public SdkLogger getHelper() {
        return helper;
    }

    public SdkConfig getConfig() {
        return config;
    }

    /**
     * The constructor dereferences config and always creates the logger, so in practice this is
     * false only when the config's context is null.
     */
    public boolean isReady() {
        return context != null && config != null && helper != null;
    }

}
