/*
 * Two small static helpers: one packs bit indices into an int mask, the other reads the mobile
 * network's country code.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * Builds a bitmap from bit positions, e.g. {8} gives 256 and {0, 3} gives 9.
     */
    public static int sumOfPowersOfTwo(int[] bits) {
        int sum = 0;
        for (int bit : bits) {
            // The shift uses only the low five bits of the index, so 32 acts like 0. A repeated
            // index adds twice, e.g. {1, 1} gives 4.
            sum += 1 << bit;
        }
        return sum;
    }

    /**
     * Two-letter country code of the mobile network, or null without a telephony service.
     */
    public static String getNetworkCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getNetworkCountryIso();
    }
}
