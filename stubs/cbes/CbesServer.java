/*
 * Stand-in for the CBES server that the location SDK posts to (ApiHandler, at
 * <serverUrl>/fiserver/cbes/perform.do?apiVersion=v2.0&opId=<OP>); the real server can't be had.
 * Written from its callers (ApiHandler, SessionJsonRequest, SessionManager,
 * CCLocationManager.apiResponseListener, CCLocationService.onSuccess). It keeps real in-memory state
 * (devices per subscriber, primary device per subscriber, last location per device, sessions),
 * listens on 127.0.0.1 on a free port and prints one line for each request it serves.
 */
package cbes;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CbesServer {
    private static final Set<String> OPERATIONS = Set.of("REGISTER_DEVICE", "SET_USER_INFO",
            "CHECK_LOCATION_MONITORING", "GET_USER_INFO", "SET_USER_LOCATION", "CREATE_SESSION");
    private final int minimumDistance;
    private final long maximumTime;
    private final HttpServer http;
    private final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    private final Map<String, JSONObject> primaryDevices = new HashMap<>();
    private final Map<String, JSONObject> locations = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> requests = new HashMap<>();
    private final Map<String, Headers> requestHeaders = new HashMap<>();

    private CbesServer(int minimumDistance, long maximumTime) throws IOException {
        this.minimumDistance = minimumDistance;
        this.maximumTime = maximumTime;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/fiserver/cbes/perform.do", this::handle);
    }

    /** Starts a server that answers SET_USER_LOCATION with these tracking settings. */
    public static CbesServer start(int minimumDistanceMetres, long maximumTimeMs) throws IOException {
        CbesServer server = new CbesServer(minimumDistanceMetres, maximumTimeMs);
        server.http.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The body of the last request of this operation, with the query's opId added; null if none came. */
    public synchronized JSONObject lastRequest(String opId) {
        return requests.get(opId);
    }

    /** A header of the last request of this operation (e.g. "ondotSessionId"); null if absent. */
    public synchronized String lastHeader(String opId, String name) {
        Headers headers = requestHeaders.get(opId);
        return headers == null ? null : headers.getFirst(name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String opId = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("opId=")) {
                opId = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            body.put("opId", opId);
            requests.put(opId, body);
            requestHeaders.put(opId, exchange.getRequestHeaders());
            answer = serve(opId, body, exchange);
        } catch (JSONException e) {
            answer = refuse(opId, null, "INVALID_JSON");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject serve(String opId, JSONObject body, HttpExchange exchange) throws JSONException {
        String subscriber = body.isNull("subscriberReferenceId") ? null
                : URLDecoder.decode(body.getString("subscriberReferenceId"), StandardCharsets.UTF_8);
        String device = body.optString("deviceUniqueId");
        String session = exchange.getRequestHeaders().getFirst("ondotSessionId");
        JSONArray data = new JSONArray();
        String stored;
        if (opId == null || !OPERATIONS.contains(opId)) {
            return refuse(opId, subscriber, "UNKNOWN_OPERATION");
        }
        if (subscriber == null) {
            return refuse(opId, null, "MISSING_SUBSCRIBER_REFERENCE_ID");
        }
        switch (opId) {
            case "REGISTER_DEVICE":
                devices.computeIfAbsent(subscriber, k -> new LinkedHashMap<>()).put(device, body);
                stored = "device " + device + " (os " + body.opt("osVersion") + ", country "
                        + body.opt("currentCountryCode") + ", network " + body.opt("currentNetwork")
                        + ", language " + body.opt("langId") + ")";
                break;
            case "SET_USER_INFO":
                JSONObject user = body.optJSONObject("user");
                JSONObject primary = user == null ? null : user.optJSONObject("primaryDevice");
                if (primary == null || primary.isNull("deviceUniqueId")) {
                    return refuse(opId, subscriber, "MISSING_PRIMARY_DEVICE");
                }
                primaryDevices.put(subscriber, primary);
                stored = "primary device " + primary.get("deviceUniqueId");
                break;
            case "CHECK_LOCATION_MONITORING":
                JSONArray ids = body.optJSONArray("subscriberReferenceIds");
                JSONObject monitoring = new JSONObject();
                if (ids == null) {
                    monitoring.put(subscriber, primaryDevices.containsKey(subscriber));
                } else {
                    for (int i = 0; i < ids.length(); i++) {
                        monitoring.put(ids.getString(i), primaryDevices.containsKey(ids.getString(i)));
                    }
                }
                data.put(new JSONObject().put("locationMonitoring", monitoring));
                stored = "nothing, monitoring " + monitoring;
                break;
            case "GET_USER_INFO":
                if (primaryDevices.containsKey(subscriber)) {
                    data.put(new JSONObject().put("primaryDevice", primaryDevices.get(subscriber)));
                }
                stored = "nothing, primary device " + primaryDevices.get(subscriber);
                break;
            case "SET_USER_LOCATION":
                JSONObject location = new JSONObject().put("latitude", body.opt("latitude"))
                        .put("longitude", body.opt("longitude")).put("accuracy", body.opt("accuracy"))
                        .put("countryCode", body.opt("countryCode"));
                locations.put(device, location);
                data.put(new JSONObject().put("minimumDistance", minimumDistance).put("maximumTime", maximumTime));
                stored = "location " + location + " for device " + device;
                break;
            default: // CREATE_SESSION
                session = UUID.randomUUID().toString();
                sessions.put(session, subscriber);
                exchange.getResponseHeaders().set("ondotSessionId", session);
                stored = "new session";
                break;
        }
        System.out.println("CBES " + opId + " subscriber=" + subscriber + " session="
                + (sessions.containsKey(session) ? session : "none") + ": stored " + stored);
        return answer(opId, 0, null, data);
    }

    private JSONObject refuse(String opId, String subscriber, String messageCode) {
        System.out.println("CBES " + opId + " subscriber=" + subscriber + ": refused, " + messageCode);
        try {
            return answer(opId, 2, messageCode, new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answer(String opId, int code, String messageCode, JSONArray data) throws JSONException {
        return new JSONObject().put("opId", opId)
                .put("responseStatus", new JSONObject().put("responseCode", code).put("messageCode", messageCode))
                .put("responseDataList", data);
    }
}
