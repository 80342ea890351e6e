package com.ralsalor.wlclient.cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Class used to wrap cookies and to compare based on name, domain, http path, secure attributes.
 */
class CookieWrapper {
    
    /** The cookie. */
    private Cookie cookie;
    
    /**
     * Wrap all.
     *
     * @param cookies the cookies
     * @return the list
     */
    static List<CookieWrapper> wrapAll(Collection<Cookie> cookies) {
        List<CookieWrapper> wrappedCookies = new ArrayList<CookieWrapper>(cookies.size());
        for (Cookie cookie : cookies) {
            wrappedCookies.add(new CookieWrapper(cookie));
        }
        return wrappedCookies;
    }
    
    /**
     * Instantiates a new cookie wrapper.
     *
     * @param cookie the cookie
     */
    CookieWrapper(Cookie cookie) {
        this.cookie = cookie;
    }
    
    /**
     * Gets the cookie.
     *
     * @return the cookie
     */
    Cookie getCookie() {
        return cookie;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // This also returns false for null, since null is not an instance of any class.
        if (!(o instanceof CookieWrapper)) {
            return false;
        }
        CookieWrapper that = (CookieWrapper) o;
        // Equality uses the name, domain, path, secure and host-only flags of the wrapped cookie.
        // hashCode below reads the same five values, so equal wrappers always land in the same
        // HashSet bucket.
        return that.cookie.name().equals(this.cookie.name())
            && that.cookie.domain().equals(this.cookie.domain())
            && that.cookie.path().equals(this.cookie.path())
            && that.cookie.secure() == this.cookie.secure()
            && that.cookie.hostOnly() == this.cookie.hostOnly();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next value, so field order matters. If the name
        // hashed to 5, the first step would give 17 * 31 + 5 = 532.
        int hash = 17;
        hash = 31 * hash + cookie.name().hashCode();
        hash = 31 * hash + cookie.domain().hashCode();
        hash = 31 * hash + cookie.path().hashCode();
        // A true flag adds 0 and a false one adds 1. Only consistency with equals matters here.
        hash = 31 * hash + (cookie.secure() ? 0 : 1);
        hash = 31 * hash + (cookie.hostOnly() ? 0 : 1);
        return hash;
    }
}
