package com.ralsalor.wlclient.cookie;

import a.l;
import a.s;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PersistentCookieManager implements CookieManager {

    private CookieStore store;
    private CookieStorage storage;

    public PersistentCookieManager(CookieStore store, CookieStorage storage) {
        this.store = store;
        this.storage = storage;
        // If loading fails with IllegalAccessError, the error is caught so construction still
        // completes, with nothing loaded from storage.
        try{
            store.storeAll(storage.loadCookies());
        }catch(IllegalAccessError e){
           e.getMessage();
        }
    }

    @Override
    public synchronized void saveCookies(s uri, List<l> cookies) {
        // The memory store gets every cookie, but only cookies whose c() is true go to storage.
        // The rest do not survive a clear followed by load().
        store.storeAll(cookies);
        storage.saveCookies(filterPersistent(cookies));
    }
    
    

    private static List<l> filterPersistent(List<l> cookies) {
        List<l> persistentCookies = new ArrayList<l>();
        for (l cookie : cookies) {
            if (cookie.c()) {
                persistentCookies.add(cookie);
            }
        }
        return persistentCookies;
    }

    @Override
    public List<l> getCookies(s uri) {
        // The lock covers the whole walk, so saveCookies, load and clear, which lock this object
        // too, cannot change the set while it is iterated.
        synchronized (this) {
            List<l> expiredCookies = new ArrayList<l>();
            List<l> cookies = new ArrayList<l>();
            Iterator<l> it = store.iterator();
            while (it.hasNext()) {
                l cookie = it.next();
                // Expired cookies are dropped from the store through the iterator and from storage
                // below, so they are never returned.
                if (isExpired(cookie)) {
                    expiredCookies.add(cookie);
                    it.remove();
                } else if (cookie.a(uri)) {
                    cookies.add(cookie);
                }
            }
            storage.removeCookies(expiredCookies);
            return cookies;
        }
        
    }

    private static boolean isExpired(l cookie) {
        // A d() equal to the current time still counts as live. Only strictly earlier values
        // expire.
        return cookie.d() < System.currentTimeMillis();
    }

    @Override
    public synchronized void load() {
        // Clearing first means a failed load leaves the store empty instead of mixing old and
        // reloaded cookies.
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
