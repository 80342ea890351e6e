// Stand-in for the obfuscated outside type a.s: the HTTP client's URL, as the cookie store package
// uses it. It replaces that type and hands the work on to OkHttp 3.14.9's okhttp3.HttpUrl.
package a;

import okhttp3.HttpUrl;

public class s {
    final HttpUrl url;

    public s(HttpUrl url) {
        this.url = url;
    }
}
