/*
 * Reads calls from a text file, one per line as service, action and optional JSON arguments,
 * skipping short lines and lines starting with #. It sends each through CordovaHost and prints
 * every answer under the line that caused it. It then keeps polling until answers stop coming, and
 * fails if nothing was answered at all.
 */
package org.apache.cordova;

import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: sends the calls of a file (-Dcalls, default calls.txt) through Cordova's bridge and prints the answers. */
@RunWith(RobolectricTestRunner.class)
public class CordovaStart {
    private final Map<String, String> calls = new HashMap<>();

    @Test
    public void runCalls() throws Exception {
        CordovaHost host = CordovaHost.start();
        int answers = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            // At most three parts, so argument JSON containing spaces stays whole.
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2 || call[0].startsWith("#")) continue;
            // Rebuilds the id CordovaHost gives (service plus a count from 1), because each sent
            // line adds exactly one key and one exec call.
            calls.put(call[0] + (calls.size() + 1), call[0] + " " + call[1]);
            System.out.println("> " + line.trim());
            answers += print(host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]"));
        }
        // Polls at most 50 times and stops after 10 empty polls in a row; at about 50 ms each,
        // that is roughly half a second of silence.
        for (int i = 0, quiet = 0; i < 50 && quiet < 10; i++) {
            int n = print(host.poll());
            answers += n;
            quiet = n > 0 ? 0 : quiet + 1;
        }
        assertFalse("no call was answered", answers == 0);
    }

    private int print(List<CordovaHost.Result> results) {
        for (CordovaHost.Result r : results) System.out.println("  " + calls.get(r.callbackId) + ": " + r);
        return results.size();
    }
}
