/*
 * Keeps cookies in a memory store backed by persistent storage, and fills the store from storage
 * on construction and on load. Incoming cookies go to both layers. Reads come from memory and
 * remove expired cookies from both. clear empties both. Every public method holds the manager's
 * lock, so the store and storage change together.
 */
package com.ralsalor.wlclient.cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

class PersistentCookieManager implements CookieManager {

    private CookieStore store;
    private CookieStorage storage;

    public PersistentCookieManager(CookieStore store, CookieStorage storage) {
        this.store = store;
        this.storage = storage;
        try{
            store.storeAll(storage.loadCookies());
        }catch(IllegalAccessError e){
           e.getMessage();
        }
    }

    @Override
    public synchronized void saveCookies(HttpUrl uri, List<Cookie> cookies) {
        // The memory store gets every cookie, but only persistent cookies go to storage.
        // The rest do not survive a clear followed by load().
        store.storeAll(cookies);
        storage.saveCookies(filterPersistent(cookies));
    }
    
    

    /**
     * Returns a new list holding only cookies whose persistent() is true, so session cookies never
     * reach storage.
     */
    private static List<Cookie> filterPersistent(List<Cookie> cookies) {
        List<Cookie> persistentCookies = new ArrayList<Cookie>();
        for (Cookie cookie : cookies) {
            if (cookie.persistent()) {
                persistentCookies.add(cookie);
            }
        }
        return persistentCookies;
    }

    @Override
    public List<Cookie> getCookies(HttpUrl uri) {
        synchronized (this) {
            List<Cookie> expiredCookies = new ArrayList<Cookie>();
            List<Cookie> cookies = new ArrayList<Cookie>();
            Iterator<Cookie> it = store.iterator();
            while (it.hasNext()) {
                Cookie cookie = it.next();
                // The expiry check comes before URL matching, so an expired cookie is removed even
                // when it does not match this request.
                if (isExpired(cookie)) {
                    expiredCookies.add(cookie);
                    // Removing through the iterator deletes the cookie from the memory store
                    // without a concurrent-modification failure. The collected list then removes
                    // the same cookies from storage.
                    it.remove();
                } else if (cookie.matches(uri)) {
                    cookies.add(cookie);
                }
            }
            storage.removeCookies(expiredCookies);
            return cookies;
        }
        
    }

    private static boolean isExpired(Cookie cookie) {
        // An expiry equal to the current time still counts as live. Only strictly earlier values
        // expire.
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    @Override
    public synchronized void load() {
        // Clearing first makes storage the only source, so session cookies held just in memory are
        // discarded.
        store.clear();
        try{
            store.storeAll(storage.loadCookies());
        }catch(IllegalAccessError e){
            e.getMessage();
        }
    }
    
    @Override
    public synchronized void clear() {
        store.clear();
        storage.clearAll();
    }
}
