package com.ralsalor.wlclient.cookie;

import a.l;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class used to wrap cookies and to compare based on name, domain, http path, secure attributes.
 */
class CookieWrapper {
    
    /** The cookie. */
    private l cookie;
    
    /**
     * Wrap all.
     *
     * @param cookies the cookies
     * @return the list
     */
    static List<CookieWrapper> wrapAll(Collection<l> cookies) {
        List<CookieWrapper> wrappedCookies = new ArrayList<CookieWrapper>(cookies.size());
        for (l cookie : cookies) {
            wrappedCookies.add(new CookieWrapper(cookie));
        }
        return wrappedCookies;
    }
    
    /**
     * Instantiates a new cookie wrapper.
     *
     * @param cookie the cookie
     */
    CookieWrapper(l cookie) {
        this.cookie = cookie;
    }
    
    /**
     * Gets the cookie.
     *
     * @return the cookie
     */
    l getCookie() {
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
        // Equality uses a(), f(), g(), h() and e() of the wrapped cookie. hashCode below reads the
        // same five values, so equal wrappers always land in the same HashSet bucket.
        return that.cookie.a().equals(this.cookie.a())
            && that.cookie.f().equals(this.cookie.f())
            && that.cookie.g().equals(this.cookie.g())
            && that.cookie.h() == this.cookie.h()
            && that.cookie.e() == this.cookie.e();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next value, so field order matters. If a()
        // hashed to 5, the first step would give 17 * 31 + 5 = 532.
        int hash = 17;
        hash = 31 * hash + cookie.a().hashCode();
        hash = 31 * hash + cookie.f().hashCode();
        hash = 31 * hash + cookie.g().hashCode();
        // A true flag adds 0 and a false one adds 1. Only consistency with equals matters here.
        hash = 31 * hash + (cookie.h() ? 0 : 1);
        hash = 31 * hash + (cookie.e() ? 0 : 1);
        return hash;
    }
}
