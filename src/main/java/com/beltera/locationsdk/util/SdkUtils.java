/*
 * Static helpers that test strings and query Android system services for permissions, running
 * services, location providers, connectivity and the network country. Two more helpers open the
 * permission dialog or the location settings screen. Both network helpers go through
 * getActiveNetwork, so a missing ConnectivityManager reads the same as having no connection.
 */
package com.beltera.locationsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Static helpers for strings and for the device state the SDK checks.
 */
public final class SdkUtils {

    private SdkUtils() {
    }

    /**
     * Whitespace-only text counts as blank, e.g. "  " is blank but not empty, while isNotEmpty and
     * isNullOrEmpty look only at length.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only services of this app are listed by ActivityManager on current Android versions.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names, so two classes with the same simple name in
        // different packages never match. Integer.MAX_VALUE puts no cap on how many entries are
        // listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the GPS or the network provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS and network providers are consulted, so a device with other providers alone
        // reads as disabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isNetworkReachable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network can be active yet not connected, e.g. while it is still connecting, and that
        // reads as unreachable.
        return info != null && info.isConnected();
    }

    /**
     * Country of the mobile network in upper case, "" when there is none.
     */
    public static String getCurrentCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and a null country both give "" rather than null, unlike
        // NetworkUtils.getNetworkCountryIso. Upper-casing uses the default locale.
        String iso = manager == null ? null : manager.getNetworkCountryIso();
        return iso == null ? "" : iso.toUpperCase(Locale.getDefault());
    }

    /**
     * Type of the active network, e.g. "WIFI" or "MOBILE", "" when not connected.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    /**
     * The context must be an Activity; the result arrives in its onRequestPermissionsResult.
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions) {
        // A context that is not an Activity, such as an application context, makes this cast throw
        // ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    public static void openLocationSettings(Activity activity) {
        // Only starts the settings screen. Nothing here waits for the user or checks the providers
        // afterwards.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
