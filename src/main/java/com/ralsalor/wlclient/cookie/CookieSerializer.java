package com.ralsalor.wlclient.cookie;

import a.l;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Turns a cookie into a String and back. The String is the URL of the cookie's domain, a line break,
 * then the cookie as a Set-Cookie header value.
 */
class CookieSerializer {

    String serialize(l cookie) {
        return (cookie.h() ? "https" : "http") + "://" + cookie.f() + "/\n" + cookie;
    }

    /**
     * @return the cookie, or null for a string it can't read
     */
    l deserialize(String serializedCookie) {
        int split = serializedCookie == null ? -1 : serializedCookie.indexOf('\n');
        if (split < 0) {
            return null;
        }
        HttpUrl url = HttpUrl.parse(serializedCookie.substring(0, split));
        Cookie cookie = url == null ? null : Cookie.parse(url, serializedCookie.substring(split + 1));
        return cookie == null ? null : new l(cookie);
    }
}
