/*
 * Persists cookies as serialized strings in SharedPreferences, one entry per cookie, keyed by
 * scheme, domain, path and name. Saving and removing batch all edits into one editor and commit
 * them synchronously. Loading deserializes every stored value and skips any that come back null.
 */
package com.ralsalor.wlclient.cookie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

@SuppressLint("CommitPrefEdits")
class SharedPrefsCookieStorage implements CookieStorage {
    private final SharedPreferences prefs;
    
    public SharedPrefsCookieStorage(Context context) {
        this(context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE));
    }
    
    public SharedPrefsCookieStorage(SharedPreferences prefs) {
        this.prefs = prefs;
    }
    
    @Override
    public List<Cookie> loadCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>(prefs.getAll().size());
        // Values are read as Strings, which matches what saveCookies writes with putString.
        Iterator<Map.Entry<String,String>> it = (Iterator) prefs.getAll().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,String> entry = it.next();
            String serializedCookie = entry.getValue();
            Cookie newCookie;
            try{
                 newCookie = new CookieSerializer().deserialize(serializedCookie);
            }catch(IllegalAccessError e){
                e.printStackTrace();
                // An IllegalAccessError from any entry aborts the whole load instead of skipping
                // that entry. PersistentCookieManager catches this error type around its load
                // calls.
                throw new IllegalAccessError("An IllegalAccessError error has occurred, try uninstalling and re-installing the application");
            }
            if (newCookie != null) {
                cookies.add(newCookie);
            }
        }
        return cookies;
    }
    
    @Override
    public void saveCookies(Collection<Cookie> cookies) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Iterator<Cookie> it = cookies.iterator();
        while (it.hasNext()) {
            Cookie cookie = it.next();
            // Writing under an existing key overwrites its value, so a cookie saved twice keeps
            // only its latest form.
            prefsEditor.putString(keyFor(cookie), new CookieSerializer().serialize(cookie));
        }
        prefsEditor.commit();
    }
    
    @Override
    public void removeCookies(Collection<Cookie> cookies) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Iterator<Cookie> it = cookies.iterator();
        while (it.hasNext()) {
            Cookie cookie = it.next();
            prefsEditor.remove(keyFor(cookie));
        }
        prefsEditor.commit();
    }

    private static String keyFor(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }
    
    @Override
    public void clearAll() {
        // Removes every entry in this preferences file, not just the cookie keys.
        prefs.edit().clear().commit();
    }
    
}
