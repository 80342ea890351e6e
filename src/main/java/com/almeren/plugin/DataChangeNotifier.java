/*
 * Forwards wallet data-change events from a Tap and Pay client to one Cordova callback. The
 * constructor stores both. registerListener attaches a listener that sends an empty OK result on
 * each change.
 */
package com.almeren.plugin;

import android.util.Log;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

class DataChangeNotifier {

	private CallbackContext callback = null;
	private TapAndPayClient tapClient;

	public DataChangeNotifier(CallbackContext callback, TapAndPayClient tapClient) {
		this.callback = callback;
		this.tapClient = tapClient;
	}

	public void registerListener() {
		tapClient.registerDataChangedListener(new TapAndPay.DataChangedListener() {
			@Override
			public void onDataChanged() {
				// With a null callback, events are skipped rather than failing.
				if (callback != null) {

					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.OK, ""); 
					pluginResult.setKeepCallback(true); 
					// Keep callback
					
					callback.sendPluginResult(pluginResult);
					Log.i("Google Pay" ,"data change callback triggered");
				}
			}
		});
	}

}
