/*
 * Shared SDK constants: a mutable licence map that starts empty, two 1000-metre limits, and the
 * action name sent with location updates.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class SdkConstants {

    /**
     * Decrypted licence values that initialize accepts, each with the subscriber it belongs to.
     * Ships empty: no licence is known until one is registered.
     */
    public static final Map<String, String> knownSubscriberKeys = new HashMap<String, String>();

    /**
     * Default proximity alert radius, in metres.
     */
    public static final int defaultProximityRadius = 1000;

    /**
     * Largest accuracy reported with a location update, in metres.
     */
    public static final int maxAccuracy = 1000;

    /**
     * Operation name passed with each location update.
     */
    public static final String locationUpdateAction = "SET_USER_LOCATION";
}
