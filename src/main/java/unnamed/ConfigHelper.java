/*
 * Builds an SdkConfig from a LocationConfig and round-trips it through SharedPreferences as Gson
 * JSON. One shared Gson instance serves both save and load, so both skip the same fields.
 * getLoggedInSubscribersFor reads through loadConfig, so it sees only what saveConfig last
 * committed.
 */
package unnamed;

import android.content.Context;

import com.beltera.locationsdk.config.ErrorListener;
import com.beltera.locationsdk.config.LocationConfig;
import com.beltera.locationsdk.config.SdkConfig;
import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.util.SdkUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Builds the SDK config and keeps a copy in preferences. The saved copy holds no context and no
 * listener; those are null when it is read back.
 */
public class ConfigHelper {

    private static final String PREFS = "sdk_globalpref";
    private static final String KEY_CONFIG = "SDK_CONFIG";

    /**
     * Fields are skipped by their declared type, so a field declared as Object that happens to
     * hold a Context is still serialized.
     */
    private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return Context.class.isAssignableFrom(f.getDeclaredClass())
                    || ErrorListener.class.isAssignableFrom(f.getDeclaredClass());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    public static SdkConfig buildConfig(LocationConfig locationConfig, Context context) throws ConfigurationException {
        // Fills in the context only when the given config lacks one, so a context already set
        // wins. The argument itself is changed.
        if (locationConfig.getContext() == null) {
            locationConfig.setContext(context);
        }
        return new SdkConfig(locationConfig);
    }

    public static void saveConfig(SdkConfig config, Context context) {
        // commit writes synchronously, so the JSON is stored by the time this returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CONFIG, gson.toJson(config)).commit();
    }

    /**
     * @return the saved config, or null when none is saved
     */
    public static SdkConfig loadConfig(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CONFIG, null);
        // JSON that does not match SdkConfig makes Gson throw instead of returning null.
        return json == null ? null : gson.fromJson(json, SdkConfig.class);
    }

    /**
     * @return the subscriber reference id of the saved config, or null when there is none
     */
    public static List<String> getLoggedInSubscribersFor(Context context) {
        SdkConfig config = loadConfig(context);
        if (config == null || SdkUtils.isBlank(config.getSubscriberReferenceId())) {
            return null;
        }
        // The returned list is immutable and holds exactly one id.
        return Collections.singletonList(config.getSubscriberReferenceId());
    }
}
