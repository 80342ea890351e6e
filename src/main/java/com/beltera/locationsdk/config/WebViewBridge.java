package com.beltera.locationsdk.config;

import android.content.Context;
import android.webkit.WebView;

import unnamed.CcWebView;

import com.beltera.locationsdk.error.ConfigurationException;
import com.beltera.locationsdk.error.LocationException;

/**
 * Bridges a WebView to the SDK through CcWebView.
 */
public class WebViewBridge {

    /**
     * Null after the no-argument constructor; both execute methods then throw LocationException.
     */
    public CcWebView bridge;

    public WebViewBridge() {
    }

    /**
     * @param context Context of the activity to start webview
     * @param webView webView instance passed to CCWebView
     */
    public WebViewBridge(Context context, WebView webView) throws LocationException {
        bridge = new CcWebView(context, webView);
    }

    /**
     * Loads the given address through the web view
     *
     * @param loadUri target web address
     * @throws LocationException if the web view was not initialized
     */
    public void execute(String loadUri) throws ConfigurationException, LocationException {
        // Fails before loading anything when the bridge was never created.
        if (bridge == null) {
            throw new LocationException("CCWebView was not initilized");
        }
        bridge.loadUrl(loadUri);
    }

    /**
     * Sets the session cookie of the given domain in the web view
     *
     * @param domainName
     * @param sessionId
     * @throws LocationException if the web view was not initialized
     */
    public void executeWithParam(String domainName, String sessionId)
     throws ConfigurationException, LocationException {
        if (bridge == null) {
            throw new LocationException("CCWebView was not initilized");
        }
        bridge.setSessionCookie(domainName, sessionId);
    }

}
