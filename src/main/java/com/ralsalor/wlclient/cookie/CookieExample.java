/*
 * Shows the cookie package end to end. It builds a PersistentCookieManager over an in-memory store
 * and SharedPreferences storage, then saves three cookies with different expiries. It then prints
 * which names come back for a matching URL and a non-matching URL, after reloading from storage,
 * and after clear.
 */
package com.ralsalor.wlclient.cookie;

import android.content.Context;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Example: a PersistentCookieManager over SharedPreferences, printing what it gives back at each step.
 */
class CookieExample {

    static void run(Context context, PrintStream out) {
        CookieManager manager = new PersistentCookieManager(new MemoryCookieStore(), new SharedPrefsCookieStorage(context));
        HttpUrl site = HttpUrl.get("https://example.com/account");
        HttpUrl other = HttpUrl.get("https://other.org/");
        long now = System.currentTimeMillis();
        // Long.MIN_VALUE is a marker for "no expiry", so session has no expiry set, remember
        // expires 3600000 ms (one hour) from now, and old has already expired.
        manager.saveCookies(site, Arrays.asList(
                cookie("session", Long.MIN_VALUE),
                cookie("remember", now + 3600000L),
                cookie("old", now - 1000L)));
        out.println("saved session, remember (1 h) and old (expired) for https://example.com/account");
        out.println("https://example.com/account -> " + names(manager.getCookies(site)));
        out.println("https://other.org/ -> " + names(manager.getCookies(other)));
        manager.load();
        out.println("after load() from SharedPreferences -> " + names(manager.getCookies(site)));
        manager.clear();
        manager.load();
        out.println("after clear() and load() -> " + names(manager.getCookies(site)));
    }

    private static Cookie cookie(String name, long expiresAt) {
        Cookie.Builder builder = new Cookie.Builder().name(name).value("1").domain("example.com");
        // When expiresAt is skipped, the builder leaves the cookie without a persistent expiry,
        // which okhttp treats as a session cookie.
        if (expiresAt != Long.MIN_VALUE) {
            builder.expiresAt(expiresAt);
        }
        return builder.build();
    }

    private static List<String> names(List<Cookie> cookies) {
        List<String> names = new ArrayList<String>();
        for (Cookie cookie : cookies) {
            names.add(cookie.name());
        }
        // The names are sorted so the printed lists do not depend on the order in which the
        // manager returns cookies.
        Collections.sort(names);
        return names;
    }
}
