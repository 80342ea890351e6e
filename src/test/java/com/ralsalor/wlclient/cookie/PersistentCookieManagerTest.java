/*
 * Exercises PersistentCookieManager, which pairs an in-memory MemoryCookieStore with
 * SharedPrefsCookieStorage over the prefs file "t". saveCookies writes to both layers. getCookies
 * filters by URL and drops expired cookies from both. load() rebuilds memory from storage, and
 * clear() empties both. CookieSerializer turns each stored cookie into a string and back.
 */
package com.ralsalor.wlclient.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieManagerTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
    private final PersistentCookieManager manager =
            new PersistentCookieManager(new MemoryCookieStore(), new SharedPrefsCookieStorage(prefs));
    /**
     * The cookies are built for domain a.com, so they match this URL but not b.com.
     */
    private final HttpUrl url = HttpUrl.get("https://a.com/x");

    private static Cookie cookie(String name, String value, long expiresAt) {
        Cookie.Builder b = new Cookie.Builder().name(name).value(value).domain("a.com");
        // An expiresAt of 0 means no expiry is set, which makes a session (non-persistent) cookie.
        // Any other value is an absolute time in milliseconds.
        return (expiresAt == 0 ? b : b.expiresAt(expiresAt)).build();
    }

    @Test
    public void givesBackOnlyMatchingCookiesAndNewestOfEqualOnes() {
        // Both cookies share name, domain and path, so the later one replaces the earlier and only
        // n=new comes back.
        manager.saveCookies(url, Arrays.asList(cookie("n", "old", 0), cookie("n", "new", 0)));
        assertEquals("n=new; domain=a.com; path=/", manager.getCookies(url).get(0).toString());
        assertEquals(1, manager.getCookies(url).size());
        assertTrue(manager.getCookies(HttpUrl.get("https://b.com/")).isEmpty());
    }

    @Test
    public void dropsExpiredCookieFromStoreAndStorage() {
        // Already expired one second ago, yet still written to prefs (size 1). The first
        // getCookies removes it from memory and storage alike.
        manager.saveCookies(url, Collections.singletonList(cookie("n", "v", System.currentTimeMillis() - 1000)));
        assertEquals(1, prefs.getAll().size());
        assertTrue(manager.getCookies(url).isEmpty());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void loadKeepsOnlyPersistentCookies() {
        // p expires in a minute and is persistent; t has no expiry. load() rebuilds from storage,
        // so only p remains. A brand-new manager over the same prefs already returns it without
        // load().
        manager.saveCookies(url, Arrays.asList(cookie("p", "v", System.currentTimeMillis() + 60000), cookie("t", "v", 0)));
        manager.load();
        assertEquals("p", manager.getCookies(url).get(0).name());
        assertEquals(1, manager.getCookies(url).size());
        assertEquals(1, new PersistentCookieManager(new MemoryCookieStore(), new SharedPrefsCookieStorage(prefs))
                .getCookies(url).size());
    }

    @Test
    public void clearEmptiesMemoryAndStorage() {
        manager.saveCookies(url, Collections.singletonList(cookie("p", "v", System.currentTimeMillis() + 60000)));
        manager.clear();
        assertTrue(manager.getCookies(url).isEmpty());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void serializerRoundTripsAndRejectsGarbage() {
        CookieSerializer serializer = new CookieSerializer();
        // Host-only, a path, secure and a far-future expiry, so the round trip covers the
        // hostOnly, persistent and secure flags as well as the toString form.
        Cookie in = new Cookie.Builder().name("n").value("v").hostOnlyDomain("a.com").path("/x").secure()
                .expiresAt(4102444800000L).build();
        Cookie out = serializer.deserialize(serializer.serialize(in));
        assertEquals(in.toString(), out.toString());
        assertTrue(out.hostOnly() && out.persistent() && out.secure());
        // Unparseable text deserializes to null, and loadCookies skips such a stored entry instead
        // of failing.
        assertNull(serializer.deserialize("garbage"));
        prefs.edit().putString("k", "garbage").commit();
        assertTrue(new SharedPrefsCookieStorage(prefs).loadCookies().isEmpty());
    }
}
