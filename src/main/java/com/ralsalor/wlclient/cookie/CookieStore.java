/*
 * In-memory cookie holder that takes cookies in batches, can be emptied, and is walked with an
 * iterator.
 */
package com.ralsalor.wlclient.cookie;

import java.util.Collection;
import java.util.Iterator;

import okhttp3.Cookie;

/**
 * Cookies kept in memory.
 */
interface CookieStore {

    void storeAll(Collection<Cookie> cookies);

    void clear();

    Iterator<Cookie> iterator();
}
