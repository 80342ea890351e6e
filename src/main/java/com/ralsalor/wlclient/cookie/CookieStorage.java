package com.ralsalor.wlclient.cookie;

import a.l;

import java.util.Collection;
import java.util.List;

/**
 * Cookies kept across runs.
 */
interface CookieStorage {

    List<l> loadCookies();

    void saveCookies(Collection<l> cookies);

    void removeCookies(Collection<l> cookies);

    void clearAll();
}
