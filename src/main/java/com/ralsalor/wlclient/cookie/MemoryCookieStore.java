/*
 * Keeps cookies in memory as a set of wrappers, so cookies that agree on name, domain, path,
 * secure and host-only count as one entry. storeAll swaps such an entry for the newer cookie. The
 * iterator hands out the bare cookies and can remove them from the set.
 */
package com.ralsalor.wlclient.cookie;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;

class MemoryCookieStore implements CookieStore {
    private Set<CookieWrapper> cookies = new HashSet<CookieWrapper>();
    
    public MemoryCookieStore() {
    }
    
    @Override
    public void storeAll(Collection<Cookie> cookies) {
        List<CookieWrapper> wrappedCookies = CookieWrapper.wrapAll(cookies);
        for (CookieWrapper wrappedCookie : wrappedCookies) {
            // Removing first is needed because HashSet.add keeps the old element when an equal one
            // is present, so without it a refreshed cookie value would be dropped.
            this.cookies.remove(wrappedCookie);
            this.cookies.add(wrappedCookie);
        }
    }
    
    @Override
    public void clear() {
        cookies.clear();
    }
    
    @Override
    public Iterator<Cookie> iterator() {
        return new CookieIterator();
    }
    
    private class CookieIterator implements Iterator<Cookie> {
        private Iterator<CookieWrapper> delegate;
        
        public CookieIterator() {
            this.delegate = cookies.iterator();
        }
        
        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }
        
        @Override
        public Cookie next() {
            return nextCookie();
        }
        
        @Override
        public void remove() {
            // Deletes the last returned cookie from the backing set itself, which lets a caller
            // prune expired cookies while iterating.
            delegate.remove();
        }
        
        public Cookie nextCookie() {
            return delegate.next().getCookie();
        }
    }
}
