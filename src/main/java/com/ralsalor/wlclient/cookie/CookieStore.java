package com.ralsalor.wlclient.cookie;

import a.l;

import java.util.Collection;
import java.util.Iterator;

/**
 * Cookies kept in memory.
 */
interface CookieStore {

    void storeAll(Collection<l> cookies);

    void clear();

    Iterator<l> iterator();
}
