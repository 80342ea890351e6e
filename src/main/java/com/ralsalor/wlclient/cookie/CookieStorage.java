/*
 * The persistent side of the cookie package: loads all cookies, saves or removes given ones, and
 * wipes everything.
 */
package com.ralsalor.wlclient.cookie;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Cookies kept across runs.
 */
interface CookieStorage {

    List<Cookie> loadCookies();

    void saveCookies(Collection<Cookie> cookies);

    void removeCookies(Collection<Cookie> cookies);

    void clearAll();
}
