/*
 * Contract for a cookie jar keyed by URL. load refreshes it from persistent storage and clear
 * empties it.
 */
package com.ralsalor.wlclient.cookie;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Saves the cookies a URL sets and gives back those that match a URL.
 */
interface CookieManager {

    void saveCookies(HttpUrl uri, List<Cookie> cookies);

    List<Cookie> getCookies(HttpUrl uri);

    void load();

    void clear();
}
