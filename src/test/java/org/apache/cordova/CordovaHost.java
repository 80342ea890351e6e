/*
 * Starts Cordova's CordovaActivity under Robolectric and drives its bridge the way cordova.js
 * does. start() loads the launch page, fakes its load callbacks, fetches the _cordovaNative
 * interface and performs the gap_init prompt to obtain the bridge secret. exec then calls
 * ExposedJsApi.exec on a separate bridge thread and decodes the packed reply. poll collects
 * messages queued later. Every call needs the secret from start, and the calls counter numbers the
 * callback ids.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Cordova's own activity under Robolectric, called as cordova.js calls it: through _cordovaNative. */
public class CordovaHost {
    public CordovaActivity activity;
    public PluginManager pluginManager;
    private ExposedJsApi js;
    /**
     * secret must accompany every ExposedJsApi call. calls counts exec calls across all services
     * and numbers callback ids.
     */
    private int secret, calls;
    private final Handler bridgeThread;

    private CordovaHost() {
        // A HandlerThread stands in for the WebView's own JavaBridge thread.
        HandlerThread t = new HandlerThread("JavaBridge");
        t.start();
        bridgeThread = new Handler(t.getLooper());
    }

    public static CordovaHost start() {
        CordovaHost h = new CordovaHost();
        h.activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        h.activity.loadUrl(h.activity.launchUrl); // what an app's MainActivity does
        // Runs the main-looper work queued by loadUrl before the page callbacks are faked.
        idle();
        WebView view = (WebView) h.activity.appView.getView();
        ShadowWebView web = shadowOf(view);
        // Fakes the page finishing its load, as a real WebView would report.
        web.performSuccessfulPageLoadClientCallbacks();
        h.pluginManager = h.activity.appView.getPluginManager();
        h.js = (ExposedJsApi) web.getJavascriptInterface("_cordovaNative");
        // cordova.js: prompt("", "gap_init:" + mode) answers the bridge secret; mode 0: the page polls
        String[] answer = new String[1];
        web.getWebChromeClient().onJsPrompt(view, h.activity.launchUrl, "", "gap_init:0",
                new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult()));
        // The prompt's answer is the secret as a decimal number.
        h.secret = Integer.parseInt(answer[0]);
        idle();
        return h;
    }

    /** Callback ids are the service name and the call's number, from 1. */
    public List<Result> exec(String service, String action, String argsJson) {
        // With the counter shared by all services, the first call gives "InAppProvisionSamsung1"
        // and a following call to another service gets number 2.
        String id = service + ++calls;
        List<Result> out = decode(onBridge(() -> js.exec(secret, service, action, id, argsJson)));
        // Appends a poll so answers sent shortly after the call are included.
        out.addAll(poll());
        return out;
    }

    public List<Result> poll() {
        try {
            // The 50 ms gives background threads time to post their results before the main looper
            // is drained.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
        return decode(onBridge(() -> js.retrieveJsMessages(secret, false)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** JavaScript interface calls run on the WebView's bridge thread, not on the main one. */
    private String onBridge(Callable<String> call) {
        FutureTask<String> f = new FutureTask<>(call);
        bridgeThread.post(f);
        try {
            // Work the bridge call posts to the main thread runs only when the main looper is
            // idled here; just blocking on the future could hang.
            while (!f.isDone()) {
                idle();
                Thread.sleep(5);
            }
            // Any failure, including one thrown inside the bridge call, is rethrown unchecked.
            return f.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads packed messages: "length message" repeated, then "*" when more wait (cordova.js' processMessages). */
    private List<Result> decode(String s) {
        List<Result> out = new ArrayList<>();
        while (s != null && !s.isEmpty()) {
            if (s.equals("*")) {
                s = onBridge(() -> js.retrieveJsMessages(secret, false));
                continue;
            }
            // Example: "13 S01 X1 shello" gives sp 2 and end 16, so m is "S01 X1 shello". Keep is
            // '0', status 1, callbackId X1 and payload "shello", which yields message hello and
            // prints as "OK hello".
            int sp = s.indexOf(' '), end = sp + 1 + Integer.parseInt(s.substring(0, sp));
            String m = s.substring(sp + 1, end);
            s = s.substring(end);
            // JavaScript messages carry no callback result and are skipped.
            if (m.charAt(0) == 'J') continue; // JavaScript for the page to evaluate
            int a = m.indexOf(' '), b = m.indexOf(' ', a + 1);
            Result r = new Result();
            r.keep = m.charAt(1) == '1';
            r.status = Integer.parseInt(m.substring(2, a));
            r.callbackId = m.substring(a + 1, b);
            String p = m.substring(b + 1);
            char t = p.charAt(0);
            // The payload's first character is its type: s and n drop the prefix, t, f and N
            // become true, false and null, and any other kind is kept raw with its type character.
            r.message = t == 's' || t == 'n' ? p.substring(1) : t == 't' ? "true" : t == 'f' ? "false" : t == 'N' ? "null" : p;
            out.add(r);
        }
        return out;
    }

    public static class Result {
        public String callbackId;
        public int status;
        public boolean keep;
        public String message;

        @Override
        public String toString() {
            // status indexes PluginResult.Status, so 1 prints as OK.
            return PluginResult.Status.values()[status] + " " + message + (keep ? " (kept)" : "");
        }
    }
}
