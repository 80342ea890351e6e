/*
 * Runs CookieExample.run against the Robolectric application and captures everything it prints. It
 * compares the full transcript: three cookies saved, only the live ones returned for their own
 * URL, none for another host, only the persistent one surviving load(), and nothing after clear().
 */
package com.ralsalor.wlclient.cookie;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieExampleTest {

    @Test
    public void exampleRuns() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so every printed line is in bytes before the comparison.
        CookieExample.run(RuntimeEnvironment.getApplication(), new PrintStream(bytes, true));
        // Echoes the transcript to the test log, so it is visible even when the assertion passes.
        System.out.print(bytes);
        assertEquals("saved session, remember (1 h) and old (expired) for https://example.com/account\n"
                + "https://example.com/account -> [remember, session]\n"
                + "https://other.org/ -> []\n"
                + "after load() from SharedPreferences -> [remember]\n"
                + "after clear() and load() -> []\n", bytes.toString());
    }
}
