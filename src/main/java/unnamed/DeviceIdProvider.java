/*
 * Supplies one UUID per installation. It is computed once per process, kept in a static field
 * shared by all instances, and saved in shared preferences so later runs reuse it. The first
 * constructor call does the work under a class lock; later calls and getDeviceUuid just read the
 * cached value.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceIdProvider {

    private static UUID deviceUuid = null;

    public DeviceIdProvider(Context context) {
        if (deviceUuid == null) {
            synchronized (DeviceIdProvider.class) {
                // Checked again inside the lock, so two threads constructing at the same time
                // still compute and store only one value.
                if (deviceUuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences("SDK_PREFRENCES", Context.MODE_PRIVATE);
                    final String id = prefs.getString("PREFS_DEVICE_ID", null);

                    if (id != null) {
                        // Use the id previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);

                    } else {

                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's missing or broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random UUID which we store
                        // to a prefs file
                        try {
                            // An Android ID that is null or equal to the excluded constant falls
                            // back to the telephony device id, then to a random UUID. Otherwise
                            // the same Android ID always yields the same name-based UUID.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                // Reading the telephony id can throw SecurityException when the
                                // app lacks access; that is caught below and replaced by a random
                                // UUID.
                                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        } catch (SecurityException e) {
                            // The device id is not available to this app
                            deviceUuid = UUID.randomUUID();
                        }

                        // Write the value out to our SharedPreferences
                        prefs.edit().putString("PREFS_DEVICE_ID", deviceUuid.toString()).commit();
                    }
                }
            }
        }
    }

    /**
     * Returns the process-wide value, so every instance gives the same UUID.
     */
    public UUID getDeviceUuid() {
        return deviceUuid;
    }

}
