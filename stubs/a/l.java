// Stand-in for the obfuscated outside type a.l: the HTTP client's cookie, as the cookie store package
// calls it. It replaces that type and hands the work on to OkHttp 3.14.9's okhttp3.Cookie.
package a;

import okhttp3.Cookie;

public class l {
    private final Cookie cookie;

    public l(Cookie cookie) {
        this.cookie = cookie;
    }

    /** Name. */
    public String a() {
        return cookie.name();
    }

    /** Domain. */
    public String f() {
        return cookie.domain();
    }

    /** Path. */
    public String g() {
        return cookie.path();
    }

    /** Secure. */
    public boolean h() {
        return cookie.secure();
    }

    /** Host-only. */
    public boolean e() {
        return cookie.hostOnly();
    }

    /** Persistent. */
    public boolean c() {
        return cookie.persistent();
    }

    /** Expiry time in ms. */
    public long d() {
        return cookie.expiresAt();
    }

    /** Whether this cookie matches the URL. */
    public boolean a(s url) {
        return cookie.matches(url.url);
    }

    /** The cookie as a Set-Cookie header value. */
    @Override
    public String toString() {
        return cookie.toString();
    }
}
