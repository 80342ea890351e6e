/*
 * WebChromeClient subclass whose only state is the CordovaWebView it is given. It overrides none
 * of the default callbacks.
 */
package cordova.plugin.ondot;

import android.webkit.WebChromeClient;

import org.apache.cordova.CordovaWebView;

/**
 * Chrome client of the over-app browser's WebView; it keeps the Cordova web view that opened it.
 */
public class OverAppChromeClient extends WebChromeClient {

    private CordovaWebView webView;

    public OverAppChromeClient(CordovaWebView webView) {
        this.webView = webView;
    }
}
