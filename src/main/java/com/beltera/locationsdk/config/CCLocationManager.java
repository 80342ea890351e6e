/*
 * Keeps one manager per process that turns a host config into a saved SdkConfig and a
 * SessionContext, then drives a chain of API calls whose replies all arrive in
 * apiResponseListener. initialize builds the session, registers the device and sends
 * CHECK_LOCATION_MONITORING. That reply may lead to GET_USER_INFO, where a match with this
 * device's unique id starts and binds CCLocationService, or to SET_USER_INFO, whose success also
 * starts monitoring. The SdkState flags paused, active and ready are shared across these steps and
 * decide which follow-up request is sent. A session must exist before any request or service
 * start, so initialize has to run before start, stop or rebindService.
 */
package com.beltera.locationsdk.config;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.beltera.locationsdk.util.SdkUtils;
import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.SdkException;
import com.beltera.locationsdk.error.ValidationException;
import com.beltera.locationsdk.location.CCLocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import unnamed.ApiCallback;
import unnamed.ApiHandler;
import unnamed.ConfigHelper;
import unnamed.LegacyCryptoUtils;
import unnamed.NetworkUtils;
import unnamed.SdkConstants;
import unnamed.SdkState;
import unnamed.SessionContext;

/**
 * Singleton that stores the SDK config and session, registers the device, and turns API responses
 * into starting or stopping location monitoring.
 */
public class CCLocationManager implements SdkLifecycle {

    /**
     * The field is volatile so threads that read it see a fully assigned reference; creation
     * itself goes through the synchronized getInstance.
     */
    private static volatile CCLocationManager instance;
    /**
     * Holds the context from the first getInstance call. requireContext checks it before
     * preference, service and request work, while the requests themselves are built from
     * session.getContext().
     */
    private Context context;
    /**
     * Assigned from service connection callbacks and cleared in stopLocationService; volatile
     * makes those writes visible to other threads.
     */
    private volatile CCLocationService locationService;
    /**
     * Null until initialize succeeds; many methods read session.getContext() and assume it is set.
     */
    private volatile SessionContext session;

    /**
     * Private, so getInstance is the only way to get a manager and every caller shares the same
     * instance and session.
     */
    private CCLocationManager(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns the singleton instance, creating it on first use
     *
     * @param context Application context
     * @return LocationManager singleton instance
     */
    public static synchronized CCLocationManager getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new CCLocationManager(context);
        }
        return instance;
    }

    /**
     * Callers get ConfigurationException when neither source has a config. They get
     * IllegalArgumentException when the session is not ready and the manager holds no context.
     */
    public SdkConfig getSettings() throws ConfigurationException {

        SdkConfig config;
        // A ready in-memory session wins. Otherwise the config saved by initialize is read back,
        // and ConfigurationException is thrown if none was saved.
        if (session != null && session.isReady()) {
            // Preferences are not read on this path, so a config changed in preferences after
            // initialize is not seen while the session stays ready.
            config = session.getConfig();
        } else {
            requireContext(context);
            config = ConfigHelper.loadConfig(context);
            if (config == null) {
                throw new ConfigurationException("Location SDK config not passed and could not read from from shared preferences too");
            }
        }

        return config;
    }

    /**
     * Nothing is delivered before initialize has created a session, or when the config has no
     * logger. The message is stored on the error object itself before it is sent as a one-element
     * list.
     */
    public void notifyError(ErrorCode error, String message) {
        if (session == null) {
            return;
        }
        // getConfig() is used without a null check, so a session is expected to always carry a
        // config.
        ErrorListener listener = session.getConfig().getLogger();
        if (listener != null) {
            List<ErrorCode> list = new ArrayList<>();
            error.setMessage(message);
            list.add(error);
            listener.onErrors(list);
        }
    }

    /**
     * Order matters: the state flags are reset, the context is filled in, the config is checked,
     * and the session is created before registerDevice, because registerDevice reads
     * session.getContext().
     */
    public void initialize(LocationConfig locationConfig) throws ConfigurationException {

        // Cleared first so that an initialize call which throws leaves both paused and active
        // false.
        SdkState.getInstance().setPaused(false);
        SdkState.getInstance().setActive(false);

        // The manager's context is copied into a config that lacks one, so validate() does not
        // report context as missing.
        if (locationConfig != null && locationConfig.getContext() == null && context != null) {
            // Only a missing context is filled in; a context the caller already set on the config
            // is kept.
            locationConfig.setContext(context);
        }

        // Throws IllegalArgumentException, which is unchecked and is not a ConfigurationException.
        requireContext(context);

        if (locationConfig != null && locationConfig.getLicenseKey() == null ||
         !SdkConstants.knownSubscriberKeys.containsKey(LegacyCryptoUtils.decryptWithDefaultKey(locationConfig.getLicenseKey(), locationConfig.getContext()))) {
            throw new ConfigurationException("Invalid license key. Please check with Examplesoft for valid license key.");
        }

        // validate() collects every problem, so the exception message lists all missing fields at
        // once.
        if (locationConfig == null || !locationConfig.isValid()) {
            throw new ConfigurationException(
             "Invalid configuration passed to initialization: " +
              locationConfig.validate());
        }

        if (locationConfig != null
         && TextUtils.isEmpty(locationConfig.getSessionId())
         &&
         (!TextUtils.isEmpty("") && !TextUtils.isEmpty(""))) {
            // no session available yet
        }

        // The config is saved to preferences here; getSettings falls back to this saved copy when
        // no session is ready.
        SdkConfig config = ConfigHelper.buildConfig(locationConfig, locationConfig.getContext());
        // Every initialize call replaces any earlier session with one built from the new config,
        // so later requests and service binds use the new session's context.
        session = new SessionContext(config);
        // The manager's own context is used for saving, not the config's context, so getSettings
        // reads the saved copy back from the same preferences.
        ConfigHelper.saveConfig(config, context);
        // Must run after the session is assigned, because the request is built from
        // session.getContext().
        registerDevice();

        if (SdkUtils.isBlank(locationConfig.getSessionId())
         && !TextUtils.isEmpty("") && !TextUtils.isEmpty("")) {
            loginUser(); // this will get session id and next steps
        } else {
            // session id is available
            fetchSubscriberUserInfo();
        }

        // Notify warnings after all processes are done
        notifyWarnings(locationConfig);
    }

    /**
     * Internal method
     *
     * @throws ConfigurationException
     */
    @Override public void start() throws ConfigurationException {
        // Start sending user updates
        validateConfig();
        // Reached only if validateConfig did not throw, so a session exists and is ready.
        sendUserUpdate();
    }

    /**
     * Stopping leaves the session and the saved config in place. The CHECK_LOCATION_MONITORING
     * request at the end decides what follows: with ready now set, a reply showing monitoring on
     * fetches no user details, and a reply showing all off resends the user update only while
     * active.
     */
    @Override
    public void stop() throws SdkException {
        // Throws IllegalArgumentException before anything is stopped when there is no context.
        requireContext(context);
        try {
            // Failures while stopping the service are only printed, so the state update and the
            // refresh below still run.
            stopLocationService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With ready set, a later CHECK_LOCATION_MONITORING response that finds monitoring on
        // skips fetchUserDetails.
        SdkState.getInstance().setReady(true);
        // Also needs a session, because the request is built from session.getContext(); without
        // one it throws NullPointerException after the service has already been stopped.
        fetchSubscriberUserInfo();
    }

    /**
     * Handles the API responses of the SDK operations
     */
    public ApiCallback apiResponseListener = new ApiCallback() {

        // Dispatches on "opId". A missing or null opId becomes "", which matches no branch. An
        // empty or null map is only logged.
        @Override public void onSuccess(Map<String, Object> map) {
            if (map != null && map.size() != 0) {
                Map responseStatus = null;
                String opId = "";
                // opId is read through toString(), so any value type works. CREATE_SESSION,
                // SET_USER_INFO and CHECK_LOCATION_MONITORING are matched case-sensitively, while
                // GET_USER_INFO ignores case.
                if (map.containsKey("opId")) {
                    if (map.get("opId") != null) {
                        opId = map.get("opId").toString();
                    }
                }

                // Handle the response according to the operation it belongs to
                if (opId.equals("CREATE_SESSION")) {
                    // A response without "responseStatus" is ignored.
                    if (!map.containsKey("responseStatus")) {
                        return;
                    }
                    // The cast expects a Map; any other value type for responseStatus throws
                    // ClassCastException out of this callback.
                    responseStatus = (Map) map.get("responseStatus");
                    // A missing responseCode throws NullPointerException, and a non-numeric one
                    // throws NumberFormatException, out of this callback.
                    int responseCode = Integer.parseInt(
                     responseStatus.get("responseCode").toString());

                    // Code 0 means success and 1 means expired. Any other code is reported as
                    // CC_API_ERROR, with messageCode as the message when present.
                    if (responseCode == 0) {
                        // Api response success.
                        SdkState.getInstance().setPaused(true);
                        // fetch user info next
                        fetchSubscriberUserInfo();
                    } else if (responseCode == 1) {
                        // expired
                        notifyError((TextUtils.isEmpty("") &&
                                 !TextUtils.isEmpty("")) ?
                                 ErrorCode.CC_ACTION_INITIALIZING_SDK :
                                 ErrorCode.CC_ONDOT_SESSION_EXPIRED,
                                null);

                    } else {
                        // some technical glitch
                        String message = null;
                        if (responseStatus != null) {
                            if (responseStatus.containsKey("messageCode")) {
                                if (responseStatus.get("messageCode") != null)
                                    message =
                                     responseStatus.get("messageCode")
                                      .toString();
                            }
                        }
                        // Example: a responseStatus of {responseCode: 5, messageCode: X} reports
                        // CC_API_ERROR with message X. Without messageCode, or with a null one,
                        // the message is null.
                        notifyError(ErrorCode.CC_API_ERROR, message);
                    }
                }
                // Get User info
                else if (opId.equalsIgnoreCase("GET_USER_INFO")) {

                    // A response without "responseStatus" is ignored.
                    if (!map.containsKey("responseStatus")) {
                        return;
                    }

                    responseStatus = (Map) map.get("responseStatus");
                    // Parsed the same way as in CREATE_SESSION, so a missing or non-numeric
                    // responseCode throws out of this callback.
                    int responseCode = Integer.parseInt(
                     responseStatus.get("responseCode").toString());

                    // Only code 0 reads responseDataList. Code 1 and any other code are reported
                    // through notifyError without touching the data.
                    if (responseCode == 0) {
                        // Api response success.
                        List responseDataList =
                         (List) map.get("responseDataList");
                        // Entries are checked in list order. A null or empty list does nothing.
                        if (responseDataList != null
                         && responseDataList.size() > 0) {
                            // The raw iterator casts each entry to Map, so an entry of another
                            // type throws ClassCastException, while null entries are skipped.
                            Iterator iterator = responseDataList.iterator();

                            while (iterator.hasNext()) {
                                Map userInfoInnermap = (Map) iterator.next();
                                if (userInfoInnermap != null) {
                                    if (userInfoInnermap.containsKey(
                                     "primaryDevice")
                                     && userInfoInnermap.get("primaryDevice")
                                     != null) {
                                        // Entries with a missing or null primaryDevice, or with no
                                        // usable deviceUniqueId, are passed over and the loop
                                        // moves on to the next entry.
                                        Map primaryDeviceMap =
                                         (Map) userInfoInnermap.get(
                                          "primaryDevice");
                                        if (primaryDeviceMap != null) {
                                            if (primaryDeviceMap.containsKey(
                                             "deviceUniqueId")
                                             && primaryDeviceMap.get(
                                             "deviceUniqueId") != null) {

                                                // The device id is compared with
                                                // session.getConfig().getDeviceUniqueId(), ignoring
                                                // case. This is the same value sendUserUpdate sends
                                                // as deviceUniqueId.
                                                if (primaryDeviceMap.get(
                                                 "deviceUniqueId")
                                                 .toString()
                                                 .equalsIgnoreCase(session.getConfig().getDeviceUniqueId())) {
                                                    // this device is primary
                                                    // device, start monitoring
                                                    try {
                                                        // A ValidationException, raised when location
                                                        // permission is missing, is reported as
                                                        // CC_LOCATION_DISABLED. A ConfigurationException is
                                                        // only logged.
                                                        startMonitoring(
                                                         CCLocationManager.this);
                                                    } catch (
                                                     ValidationException e) {
                                                        // The guard covers only the log call; notifyError
                                                        // below checks for a session itself and returns when
                                                        // there is none.
                                                        if (session != null) {
                                                            session.getHelper()
                                                             .log(
                                                              "CCLocationManager ",
                                                              "Location is disabled, enable it in device settings to track user's location");
                                                        }
                                                        notifyError(
                                                         ErrorCode.CC_LOCATION_DISABLED,
                                                         null);
                                                    } catch (
                                                     ConfigurationException e) {
                                                        if (session != null) {
                                                            session.getHelper()
                                                             .log(
                                                              "CCLocationManager ",
                                                              "Configuration missing, usually this should not happen.");
                                                        }
                                                    }
                                                    // The first matching entry ends processing, so later
                                                    // entries are never examined.
                                                    return;
                                                } else {
                                                    // this device is not primary
                                                    if (SdkState.getInstance().isActive()) {
                                                        // A non-matching entry does not end the loop. While
                                                        // active is set, each such entry sends another
                                                        // SET_USER_INFO request, and sendUserUpdate clears
                                                        // active as it does so.
                                                        updateUser(
                                                         CCLocationManager.this);
                                                    } else {
                                                        // Example: entries [other device, this device] with
                                                        // active false report CC_DEVICE_NOT_PRIMARY once for
                                                        // the first entry, then start monitoring on the
                                                        // second and return.
                                                        notifyError(
                                                         ErrorCode.CC_DEVICE_NOT_PRIMARY,
                                                         null);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (responseCode == 1) {
                        // expired
                        notifyError((TextUtils.isEmpty("") &&
                                 !TextUtils.isEmpty("")) ?
                                 ErrorCode.CC_ACTION_INITIALIZING_SDK :
                                 ErrorCode.CC_ONDOT_SESSION_EXPIRED,
                                null);
                    } else if (responseStatus != null) {
                        // some technical glitch
                        String message = null;
                        if (responseStatus.containsKey("messageCode")) {
                            if (responseStatus.get("messageCode") != null)
                                message = responseStatus.get("messageCode")
                                 .toString();
                        }
                        notifyError(ErrorCode.CC_API_ERROR, message);
                    } else {
                        notifyError(ErrorCode.CC_API_ERROR, null);
                    }
                }
                //Set User info Action
                else if (opId.equals("SET_USER_INFO") && map.containsKey(
                 "responseStatus")) {
                    // Reached only when responseStatus is present. A SET_USER_INFO reply without
                    // it matches no branch and is dropped without a log entry or error.
                    responseStatus = (Map) map.get("responseStatus");
                    int responseCode = Integer.parseInt(
                     responseStatus.get("responseCode").toString());
                    if (responseCode == 0) {
                        // Api response success, start monitoring
                        try {
                            // Success starts monitoring directly, without the device-id comparison
                            // that the GET_USER_INFO branch performs.
                            startMonitoring(CCLocationManager.this);
                        } catch (ValidationException e) {
                            session.getHelper().log(
                             "CCLocationManager ",
                             "Location is disabled, enable it in device settings to track user's location");
                            // A missing location permission is reported to the logger the same way
                            // as in the GET_USER_INFO branch.
                            notifyError(ErrorCode.CC_LOCATION_DISABLED, null);
                        } catch (ConfigurationException e) {
                            session.getHelper().log(
                             "CCLocationManager ",
                             "Configuration missing, usually this should not happen.");
                        }
                    } else if (responseCode == 1) {
                        // expired
                        notifyError((TextUtils.isEmpty("") &&
                                 !TextUtils.isEmpty("")) ?
                                 ErrorCode.CC_ACTION_INITIALIZING_SDK :
                                 ErrorCode.CC_ONDOT_SESSION_EXPIRED,
                                null);
                    } else if (responseStatus != null) {
                        // some technical glitch
                        String message = null;
                        if (responseStatus.containsKey("messageCode")) {
                            if (responseStatus.get("messageCode") != null)
                                message =
                                 responseStatus.get("messageCode").toString();

                        }
                        notifyError(ErrorCode.CC_API_ERROR, message);
                    } else {
                        notifyError(ErrorCode.CC_API_ERROR, null);
                    }
                }
                //Check if location monitoring is on at subscriber level
                else if (opId.equals("CHECK_LOCATION_MONITORING")) {
                    // A response without status clears the ready flag and stops here.
                    if (!map.containsKey("responseStatus")) {
                        SdkState.getInstance().setReady(false);
                        return;
                    }
                    // The cast and the responseCode parse behave as in the other branches, and a
                    // failure there throws before ready is cleared.
                    responseStatus = (Map) map.get("responseStatus");
                    int responseCode = Integer.parseInt(
                     responseStatus.get("responseCode").toString());
                    if (responseCode == 0) {
                        // Api response success.
                        // check if locationMonitoring = true atleast for one subscriber

                        HashMap lmStatusMap = new HashMap();
                        // A null list throws NullPointerException. Only the last entry is kept,
                        // because each iteration overwrites dataMap.
                        List list = (ArrayList) map.get("responseDataList");
                        Iterator iterator = list.iterator();
                        HashMap dataMap = null;
                        while (iterator.hasNext()) {
                            // Example: with entries [A, B], dataMap ends as B and A's
                            // locationMonitoring map is never read.
                            dataMap = (HashMap) iterator.next();
                        }
                        // With no entries, or no "locationMonitoring" key, lmStatusMap stays empty
                        // and is treated as monitoring off everywhere.
                        if (dataMap != null && dataMap.containsKey(
                         "locationMonitoring")) {
                            // Cast to HashMap, so a locationMonitoring value of another Map type
                            // throws ClassCastException.
                            lmStatusMap =
                             (HashMap) dataMap.get("locationMonitoring");
                        }
                        // Null only when "locationMonitoring" is present with a null value; in
                        // that case ready is not cleared.
                        if (lmStatusMap == null) {
                            return;
                        }
                        // check if true exists
                        Iterator<String> keyItr =
                         lmStatusMap.keySet().iterator();
                        boolean isGotTrue = false;
                        // Example: {x: false, y: true} sets isGotTrue at y and stops; {x: false}
                        // leaves it false. The result does not depend on HashMap iteration order,
                        // only on whether any value is true.
                        while (keyItr.hasNext()) {
                            String key = keyItr.next();
                            // Every value must be a Boolean. A null value throws
                            // NullPointerException on unboxing.
                            if ((Boolean) lmStatusMap.get(key)) {
                                // got the value
                                isGotTrue = true;
                                break;
                            }
                        }

                        // If any subscriber has monitoring on, details are fetched unless ready is
                        // already set. If all are off, the user update is resent, but only while
                        // active.
                        if (isGotTrue) {
                            // location monitoring true at least for one case
                            if (!SdkState.getInstance().isReady()) {
                                // fetchUserDetails sends GET_USER_INFO, and that reply decides
                                // whether this device is the primary one and monitoring starts.
                                fetchUserDetails(CCLocationManager.this);
                            }
                        } else {
                            // Location monitoring is off for every subscriber
                            if (SdkState.getInstance().isActive()) {
                                // updateUser sends SET_USER_INFO, and a success reply to it starts
                                // monitoring.
                                updateUser(CCLocationManager.this);
                            }
                        }
                    } else if (responseCode == 1) {
                        // expired
                        notifyError((TextUtils.isEmpty("") &&
                                 !TextUtils.isEmpty("")) ?
                                 ErrorCode.CC_ACTION_INITIALIZING_SDK :
                                 ErrorCode.CC_ONDOT_SESSION_EXPIRED,
                                null);
                    } else if (responseStatus != null) {
                        // some technical glitch
                        String message = null;
                        if (responseStatus.containsKey("messageCode")) {
                            if (responseStatus.get("messageCode") != null)
                                message =
                                 responseStatus.get("messageCode").toString();

                        }
                        notifyError(ErrorCode.CC_API_ERROR, message);
                    } else {
                        notifyError(ErrorCode.CC_API_ERROR, null);
                    }
                    // Cleared after every response code in this branch. The early returns above
                    // skip it.
                    SdkState.getInstance().setReady(false);
                }
            } else {
                // Only the log needs the session; an empty or null reply changes no state flag.
                if (session != null) {
                    session.getHelper().log(
                     "CCLocationManager::ApiResponseListener::onResponse",
                     "No API response received.");
                }
            }
        }

        // Every transport failure maps to CC_SERVER_NOT_REACHABLE. The numeric code is dropped and
        // the message is only logged. Nothing happens when there is no session.
        @Override public void onError(int errorCode, String errorMessage) {
            if (session == null) {
                return;
            }
            // The log tag mentions RegisterDeviceListener, but this callback receives failures for
            // every request sent with apiResponseListener.
            session.getHelper().log(
             "CCLocationManager::RegisterDeviceListener::onError",
             errorMessage);
            notifyError(ErrorCode.CC_SERVER_NOT_REACHABLE, null);
        }
    };

    /**
     * Internal method
     */
    private void stopLocationService() {
        // The preference flag is cleared only when the service was running. A bound service is
        // unbound, and the service reference is cleared in every case.
        requireContext(context);
        Intent intent = new Intent(context, CCLocationService.class);
        if (context != null && SdkUtils.isServiceRunning(context,
         CCLocationService.class)) {
            // stopService only asks the service to stop; a service still bound with
            // BIND_AUTO_CREATE stays alive until the binding is released below.
            context.stopService(intent);
            // commit() writes synchronously, so the flag is stored before this method returns.
            context.getSharedPreferences("sdk_globalpref",
             Context.MODE_PRIVATE).edit().putBoolean(
             "IS_LOCATION_SERVICE_ON", false).commit();
        }
        if (locationService != null) {
            // Unbinding goes through session.getContext(), the same context that
            // startLocationMonitoring and rebindService bind with, so a session must exist
            // whenever a service reference is held.
            session.getContext().unbindService(serviceConnection);
        }
        // Clearing the reference lets a later startLocationMonitoring or rebindService bind again.
        locationService = null;
    }

    /**
     * Throws if no valid context is available
     *
     * @param context
     */
    private void requireContext(Context context) {
        // Unchecked, so callers such as stop() and the API callbacks can throw it without
        // declaring it.
        if (context == null) {
            throw new IllegalArgumentException(
             "Unable to get context. A valid context must be provided.");
        }
    }

    /**
     * All warnings are delivered in a single onErrors call, and only when a session and a logger
     * exist.
     */
    private void notifyWarnings(LocationConfig locationConfig) {
        final List<ErrorCode> warnings = new ArrayList<>();
        // Only SSL_BYPASS adds CC_AUTH_CONNECTION_WARNING; other SSL modes add nothing.
        if (locationConfig.getSslMode() == SslMode.SSL_BYPASS) {
            warnings.add(ErrorCode.CC_AUTH_CONNECTION_WARNING);
        }
        // getDeviceUniqueId() fills in a generated id when the field is empty and a context is
        // set, so a generated id also adds this warning.
        if (locationConfig.getDeviceUniqueId() != null) {
            // warn about the use of a unique device id
            warnings.add(ErrorCode.CC_USE_UNIQUE_DEVICEID_WARNING);
        }
        // Example: SSL_BYPASS with a device id set sends both warnings together in one two-element
        // list. No warnings means no listener call.
        if (warnings.size() > 0 && session != null) {
            ErrorListener listener =
             session.getConfig().getLogger();
            if (listener != null) {
                listener.onErrors(warnings);
            }
        }
    }

    /**
     * Calls registerDevice Api to register the device with the backend
     */
    private void registerDevice() {
        // Needs a non-null session as well as the context. initialize assigns the session before
        // calling this.
        requireContext(CCLocationManager.this.context);

        HashMap<String, Object> callerMap = new HashMap<>();
        // Build.VERSION.RELEASE is the user-visible version string, such as "13", not the numeric
        // API level.
        callerMap.put("osVersion", Build.VERSION.RELEASE);
        callerMap.put("currentCountryCode",
         SdkUtils.getCurrentCountryIso(context));
        callerMap.put("currentNetwork", SdkUtils.getNetworkType(context));
        // Language code only, e.g. "en", without the region.
        callerMap.put("langId", Locale.getDefault().getLanguage());
        // The registration reply reaches apiResponseListener like every other request, with
        // REGISTER_DEVICE given as the operation id.
        ApiHandler.getInstance().registerDevice("REGISTER_DEVICE",
         session.getContext(), apiResponseListener, callerMap);
    }

    /**
     * Clears active before building the request.
     */
    private void sendUserUpdate() {
        if (!TextUtils.isEmpty("")
         && !TextUtils.isEmpty("")
         && !SdkState.getInstance().isPaused()) {
            SdkState.getInstance().setActive(true);
            return;
        }

        SdkState.getInstance().setActive(false);

        HashMap<String, Object> callerMap = new HashMap<>();

        // The request nests the device under user.primaryDevice, the same shape the GET_USER_INFO
        // handler reads from each responseDataList entry.
        Map primaryDeviceObject = new HashMap();
        // The value sent as deviceUniqueId is the one later compared in the GET_USER_INFO handler,
        // so a matching response treats this device as primary.
        primaryDeviceObject.put("deviceUniqueId",
         session.getConfig().getDeviceUniqueId());
        // The appToken also comes from the session config; a null value is put into the map as is.
        primaryDeviceObject.put("appToken",
         session.getConfig().getAppToken());

        Map userObject = new HashMap();
        userObject.put("primaryDevice", primaryDeviceObject);

        callerMap.put("user", userObject);
        callerMap.put("userUpdateBitmap", NetworkUtils.sumOfPowersOfTwo(
         new int[]{8}));

        // The reply arrives in the SET_USER_INFO branch, where code 0 starts location monitoring.
        ApiHandler.getInstance().setUserInfo("SET_USER_INFO",
         session.getContext(), apiResponseListener, callerMap);
    }

    /**
     * Asks whether location monitoring is on for the stored subscribers; the
     * CHECK_LOCATION_MONITORING branch of apiResponseListener handles the reply. Needs a session
     * as well as the context.
     */
    private void fetchSubscriberUserInfo() {
        requireContext(context);
        HashMap<String, Object> params = new HashMap<>();
        // The stored subscribers are copied into a new Vector through addAll, so the request map
        // holds its own collection.
        Vector subscribers = new Vector();
        // When no subscribers are stored, "subscriberReferenceIds" is sent with a null value
        // rather than an empty list.
        if(ConfigHelper.getLoggedInSubscribersFor(context) != null){
            subscribers.addAll(ConfigHelper.getLoggedInSubscribersFor(context));
        } else{
            subscribers = null;

        }
        params.put("subscriberReferenceIds", subscribers);
        ApiHandler.getInstance().checkLocationMonitoring(
         "CHECK_LOCATION_MONITORING", session.getContext(),
         apiResponseListener, params);
    }

    /**
     * Calls getUserInfo() Api to fetch the user details
     */
    private void requestUserDetails() {
        requireContext(context);
        HashMap<String, Object> callerMap = new HashMap<>();
        callerMap.put("userDetailsBitmap", NetworkUtils.sumOfPowersOfTwo(
         new int[]{1}));

        // The reply is handled in the GET_USER_INFO branch, which compares each primaryDevice id
        // with this device's id.
        ApiHandler.getInstance().getUserInfo(
         "GET_USER_INFO", session.getContext(),
         apiResponseListener, callerMap);
    }

    private void loginUser() {
        requireContext(context);
        HashMap<String, Object> params = new HashMap<>();
        params.put("userName", "");
        params.put("password", "");
        params.put("isEncrypted", "false");
        ApiHandler.getInstance().createSession(
         "GET_USER_INFO", session.getContext(),
         apiResponseListener, params);
    }

    /**
     * Starts the location service and binds to it to monitor the location
     */
    private void startLocationMonitoring() throws ValidationException, ConfigurationException {
        // Throws ConfigurationException before any permission check when the session is missing or
        // not ready.
        validateConfig();
        // The permission checks, the location check and the start and bind below all use the
        // session's context.
        Context clientContext = session.getContext();
        // check if location permission is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q onward, background location permission is required; older versions
            // need fine location. Either one missing throws ValidationException.
            if (!SdkUtils.hasPermission(clientContext,
             Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                throw new ValidationException(
                 "Unable to start monitoring location as location permission not granted.\n ToDo - Implement permission callback and initialize sdk or load webview once permission granted for location.");
            }
        } else if (!SdkUtils.hasPermission(clientContext,
         Manifest.permission.ACCESS_FINE_LOCATION)) {
            throw new ValidationException(
             "Unable to start monitoring location as location permission not granted.\n ToDo - Implement permission callback and initialize sdk or load webview once permission granted for location.");
        }

        // Disabled location is only reported; the service is still started.
        if (!SdkUtils.isLocationEnabled(clientContext)) {
            notifyError(ErrorCode.CC_LOCATION_DISABLED, null);
        }

        Intent intent = new Intent(clientContext, CCLocationService.class);
        intent.putExtra("startWithLocationUpdate", true);
        // The service is started as well as bound. A bind is made only when no service reference
        // is held yet, so repeated calls do not add bindings.
        clientContext.startService(intent);
        if (locationService == null) {
            // BIND_AUTO_CREATE creates the service if needed. The reference is stored only in
            // onServiceConnected, so locationService stays null until that callback runs.
            clientContext.bindService(intent, serviceConnection,
             Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Throws unless initialize has produced a session that reports itself ready.
     */
    private void validateConfig() throws ConfigurationException {
        if (session == null || !session.isReady()) {
            throw new ConfigurationException(
             "Unable to detect LocationManager configuration or missing configuration.");
        }
    }

    /**
     * Rebinds the location service if it is not bound
     */
    public void rebindService() {
        // Assumes a session exists. onServiceDisconnected calls this to reconnect.
        Context clientContext = session.getContext();
        // Binds without calling startService, so BIND_AUTO_CREATE creates the service if it is no
        // longer running.
        if (locationService == null) {
            Intent intent = new Intent(clientContext, CCLocationService.class);
            clientContext.bindService(intent, serviceConnection,
             Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Keeps a reference to the bound location service and rebinds it when disconnected
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder is cast to the local binder type, which holds only for an in-process service;
        // anything else throws ClassCastException.
        @Override public void onServiceConnected(ComponentName name,
         IBinder service) {

            // Throws IllegalArgumentException when the manager was created with a null context,
            // before the binder is used.
            checkContext(CCLocationManager.this, getContext(CCLocationManager.this));
            CCLocationService.LocalBinder binder =
             (CCLocationService.LocalBinder) service;
            // Storing the reference is what makes startLocationMonitoring and rebindService skip
            // further binds and lets stopLocationService unbind.
            setLocationService(CCLocationManager.this, binder.getService());

            // The config's logger is registered with the service; it can be null when none was
            // configured.
            getLocationService(CCLocationManager.this)
             .addListener(getSession(CCLocationManager.this).getConfig().getLogger());
        }

        @Override public void onServiceDisconnected(ComponentName name) {

            // The reference is cleared first so that rebindService sees null and binds again.
            setLocationService(CCLocationManager.this, null);
            rebindService();
        }
    };
    /**
     * Static forwarders that give the anonymous callbacks access to private members and methods.
     */
    public static SessionContext getSession(CCLocationManager manager) {
        // These helpers are public and static, so code outside the class can also reach the
        // session and trigger requests through them.
        return manager.session;
    }
    public static void checkContext(CCLocationManager manager,
     Context context) {
        manager.requireContext(context);
    }
    /**
     * fetchUserInfo sends CHECK_LOCATION_MONITORING, not GET_USER_INFO; the GET_USER_INFO request
     * goes through fetchUserDetails.
     */
    public static void fetchUserInfo(CCLocationManager manager) {
        manager.fetchSubscriberUserInfo();
    }
    /**
     * Passes on both exceptions from startLocationMonitoring; the response handlers catch them and
     * report or log them.
     */
    public static void startMonitoring(CCLocationManager manager)
     throws ValidationException, ConfigurationException {
        manager.startLocationMonitoring();
    }
    /**
     * updateUser clears the active flag and sends SET_USER_INFO from the session config.
     */
    public static void updateUser(CCLocationManager manager) {
        manager.sendUserUpdate();
    }
    /**
     * Returns the context kept from the first getInstance call, which may be null;
     * onServiceConnected checks it through checkContext.
     */
    public static Context getContext(CCLocationManager manager) {
        return manager.context;
    }
    public static void fetchUserDetails(CCLocationManager manager) {
        manager.requestUserDetails();
    }
    /**
     * Returns the value just assigned, which may be null.
     */
    public static CCLocationService setLocationService(
     CCLocationManager manager, CCLocationService service) {
        return manager.locationService = service;
    }
    public static CCLocationService getLocationService(
     CCLocationManager manager) {
        return manager.locationService;
    }
}
