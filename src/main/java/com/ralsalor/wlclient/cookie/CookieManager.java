package com.ralsalor.wlclient.cookie;

import a.l;
import a.s;

import java.util.List;

/**
 * Saves the cookies a URL sets and gives back those that match a URL.
 */
interface CookieManager {

    void saveCookies(s uri, List<l> cookies);

    List<l> getCookies(s uri);

    void load();

    void clear();
}
