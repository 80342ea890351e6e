/*
 * Converts okhttp cookies to a two-part text form and back, so they can be kept in storage that
 * holds strings.
 */
package com.ralsalor.wlclient.cookie;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Turns a cookie into a String and back. The String is the URL of the cookie's domain, a line break,
 * then the cookie as a Set-Cookie header value.
 */
class CookieSerializer {

    String serialize(Cookie cookie) {
        // The scheme follows the secure flag, so when the text is read back Cookie.parse gets a
        // URL whose host is the cookie's domain.
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + "/\n" + cookie;
    }

    /**
     * @return the cookie, or null for a string it can't read
     */
    Cookie deserialize(String serializedCookie) {
        int split = serializedCookie == null ? -1 : serializedCookie.indexOf('\n');
        if (split < 0) {
            return null;
        }
        HttpUrl url = HttpUrl.parse(serializedCookie.substring(0, split));
        return url == null ? null : Cookie.parse(url, serializedCookie.substring(split + 1));
    }
}
