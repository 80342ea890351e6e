/*
 * Exposes Tap and Pay wallet operations to JavaScript as a Cordova plugin. execute matches the
 * action name, reads positional arguments and calls one handler. Eligibility checks answer their
 * callback straight from Task listeners. Provisioning actions hand work to a PushProvisioner and
 * park the callback in pendingCallback until onError, onResult or onActivityResult answers it and
 * clears the field. Because that field holds a single callback, starting a new provisioning action
 * replaces any earlier one still waiting. The data-change action instead gives its callback to a
 * DataChangeNotifier that keeps it open.
 */
package com.almeren.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppProvisionGoogle extends CordovaPlugin implements
		PushProvisioner.Callback {

	/**
	 * Action names the JavaScript side passes to execute; each one maps to one branch there.
	 */
	private static final String CHECK_DEVICE_ELIGIBILITY = "checkDeviceEligibility";
	private static final String CHECK_CARD_ELIGIBILITY = "checkCardEligibility";
	private static final String GENERATE_PASS_THRU_DATA_FROM_APP = "generatePassThruDataFromApp";
	private static final String SEND_PASS_REQUEST_DATA_TO_SDK = "sendPassRequestDataToSdk";

	private static final String CONTINUE_PENDING_TOKENIZE = "continuePendingTokenize";
	private static final String REGISTER_DATA_CHANGE_CALLBACK = "registerDataChangeListener";

	/**
	 * Created in initialize and shared by every handler and by each PushProvisioner built here.
	 */
	private TapAndPayClient tapClient;

	/**
	 * Callback of the provisioning action in progress. It is set before the PushProvisioner starts
	 * and set back to null after its one answer, so late or repeated results are dropped.
	 */
	private CallbackContext pendingCallback = null;

	/**
	 * Replaced on each registerDataChangeListener call.
	 */
	private DataChangeNotifier dataChangeNotifier = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		super.initialize(cordova, webView);
		// Every handler uses this client, so execute relies on initialize having run first.
		tapClient = TapAndPay.getClient(cordova.getActivity());
	}

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) {

		// Known actions return true even when they fail, because the failure goes out through
		// callbackContext.error; returning false tells Cordova the action does not exist.
		if (action.equals(CHECK_DEVICE_ELIGIBILITY)) {
			try {
				fetchActiveWalletId(callbackContext);
			} catch (Exception e) {
				Log.e("Google Pay", "checkDeviceEligibility failed :", e);
				callbackContext.error(e.getMessage());
			}
			return true;

		} else if (action.equals(CHECK_CARD_ELIGIBILITY)) {

			try {

				// A missing argument makes getString throw JSONException, which the catch below
				// turns into an error result.
				String cardLastFour = args.getString(0);

				checkCardStatus(cardLastFour, callbackContext);
			} catch (Exception e) {

				Log.e("Google Pay", "checkCardEligibility failed :", e);

				callbackContext.error(e.getMessage());
			}
			return true;
		} else if (action.equals(GENERATE_PASS_THRU_DATA_FROM_APP)) {
			try {

				String paymentNetwork = args.getString(0);
				String cardholderName = args.getString(1);
				String cardNickname = args.getString(2);

				generatePassThruData(paymentNetwork, cardholderName, cardNickname,
						callbackContext);

			} catch (Exception e) {
				Log.e("Google Pay", "addCardToWallet failed :", e);

				callbackContext.error(e.getMessage());
			}

			return true;
		}

		else if (action.equals(SEND_PASS_REQUEST_DATA_TO_SDK)) {
			try {

				String token = args.getString(0);

				// Registered before the request starts, so an activity result it leads to is
				// delivered to this plugin's onActivityResult.
				cordova.setActivityResultCallback(this);
				sendPassRequest(token, callbackContext);

			} catch (Exception e) {
				Log.e("Google Pay", "sendPassRequestDataToSdk failed :", e);

				callbackContext.error(e.getMessage());
			}

			return true;
		}

		else if (action.equals(CONTINUE_PENDING_TOKENIZE)) {
			try {

				cordova.setActivityResultCallback(this);

				String issuerTokenId = args.getString(0);
				String cardNetwork = args.getString(1);

				String displayName = args.getString(2);
				continueTokenize(issuerTokenId, cardNetwork, displayName, callbackContext);

			} catch (Exception e) {
				Log.e("Google Pay", "continuePendingTokenize failed :", e);

				callbackContext.error(e.getMessage());
			}

			return true;
		}

		else if(action.equals(REGISTER_DATA_CHANGE_CALLBACK)){
			try {
				// The notifier keeps this callback open, so each later wallet data change sends
				// another result to it.
				dataChangeNotifier = new DataChangeNotifier(callbackContext,tapClient);
				dataChangeNotifier.registerListener();

				Log.i("Google Pay", "data changed listener instantiated and registerdatachangedlistener called");
			} catch (Exception e) {
				Log.e("Google Pay", "register data change callback failed :", e);

				callbackContext.error(e.getMessage());
			}

			return true;
		}
		
		return false;
	}

	/**
	 * Each outcome answers the callback once. onComplete acts only on success, and failure and
	 * cancellation have their own listeners.
	 */
	public void fetchActiveWalletId(final CallbackContext callback) {
		
		tapClient
				.getActiveWalletId()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {

						if (task.isSuccessful()) {
							String walletId = task.getResult();

							callback.success(walletId);
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {

						Log.i("Google Pay", "onFailure (getActiveWalletID) - "
								+ e.getMessage());
						callback.error(e.getMessage());
					}
				})
				.addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {

						Log.i("Google Pay", "onCanceled (getActiveWalletID) - ");
						callback.error("Cancelled");
					}
				});
	}

	/**
	 * The answer arrives later through onResult or onError, which read pendingCallback, so the
	 * field must be set before checkTokenInWallet runs.
	 */
	private void generatePassThruData(final String paymentNetwork, final String cardholderName,
			final String cardNickname, final CallbackContext callbackContext) {

		pendingCallback = callbackContext;
		PushProvisioner pp = PushProvisioner.create(tapClient, this,
				cordova.getActivity());
		pp.checkTokenInWallet(paymentNetwork, cardholderName, cardNickname, null);
	}

	private void sendPassRequest(final String token,
			final CallbackContext callbackContext) {

		try {
			pendingCallback = callbackContext;

			PushProvisioner pp = PushProvisioner.create(tapClient, this,
					cordova.getActivity());
			pp.provisionCard(token);
		} catch (Exception e) {
			// Clearing the field on a synchronous failure keeps a later PushProvisioner callback
			// from answering a callback that already received its error.
			callbackContext.error(e.getLocalizedMessage()); 
			pendingCallback = null; 
		}

	}

	/**
	 * Looks up the card by funding last four among the wallet's tokens and answers a JSON status;
	 * the first matching token decides the answer.
	 */
	private void checkCardStatus(final String cardLastFour,
			final CallbackContext callback) {

		tapClient
				.listTokens()
				.addOnCompleteListener(
						new OnCompleteListener<List<TokenInfo>>() {
							@Override
							public void onComplete(
									Task<List<TokenInfo>> task) {

								try {
									JSONObject ob = new JSONObject();
									if (task.isSuccessful()) {
										List<TokenInfo> walletItems = task
												.getResult();

										for (TokenInfo item : walletItems) {

											// TextUtils.equals treats two nulls as equal and a
											// null against a string as different.
											if (TextUtils
													.equals(item
															.getFpanLastFour(),
															cardLastFour)) {

												Log.i("Google Pay",
														"card found "
																+ cardLastFour
																+ " token state: "
																+ item.getTokenState());

												// States 2, 4 and 5 answer already-in-wallet. State
												// 3 answers needs-identity-verification plus the
												// token's issuer token id. Any other state answers
												// eligible. For example, a token ending 1234 in
												// state 3 yields status needs-identity-verification
												// with an issuerToken field.
												switch (item
														.getTokenState()) {
												case 2:
												case 4:
												case 5:
													ob.put(
															"status",
															"already-in-wallet");
													callback.success(ob
															.toString());
													// Returning ends the scan and skips the not-found
													// answer below, so the callback is answered once.
													return;

												case 3:
													ob.put(
															"status",
															"needs-identity-verification");
													ob.put(
															"issuerToken",
															item.getIssuerTokenId());
													callback.success(ob
															.toString());
													return;

												default:
													ob.put(
															"status",
															"eligible");
													callback.success(ob
															.toString());
													return;

												}

											}
										}

										// card was not found.

										Log.i("Google Pay",
												"card not found "
														+ cardLastFour);

										ob.put("status",
												"eligible");
										callback.success(ob
												.toString());
									} else {
										ob.put("status", "eligible");
										callback.success(ob
												.toString());
									}
								} catch (JSONException e) {

									// A JSON failure while building the status is sent as an error
									// result instead.
									callback.error(e.getMessage());
								}
							}

						});

	}

	/**
	 * Asks PushProvisioner to tokenize with the given issuer token id. The outcome arrives through
	 * onResult or onError, and a synchronous failure clears pendingCallback as sendPassRequest
	 * does.
	 */
	public void continueTokenize(final String issuerTokenId, final String cardNetwork,
			final String displayName, final CallbackContext callback) {

		try {

			pendingCallback = callback;
			PushProvisioner pp = PushProvisioner.create(tapClient, this,
					cordova.getActivity());
			pp.requestTokenize(issuerTokenId, cardNetwork, displayName);
		} catch (Exception e) {
			Log.e("Google Pay", "continuePendingTokenize method call failed:",
					e);

			callback.error(e.getLocalizedMessage());
			pendingCallback = null;
		}
	}

	/**
	 * Ignored when nothing is pending. Codes 1, 2 and 3 get fixed texts; any other code sends its
	 * own message after the prefix, so code 7 with message timeout gives Unknown Exception:
	 * timeout.
	 */
	@Override
	public void onError(int errorCode, String errorMessage) {

		if (pendingCallback == null) {
			return;
		}

		switch (errorCode) {
		case 1:
			pendingCallback.error("JSON FORMATTING EXCEPTION");
			break;
		case 2:
			pendingCallback.error("WALLET NOT INTIALIZED");
			break;
		case 3:

			pendingCallback.error("TOKEN EXISTS IN WALLET");
			break;
		default:
			pendingCallback.error("Unknown Exception" + ": " + errorMessage);
			break;
		}
		// Cleared so the callback is answered only once.
		pendingCallback = null;
	}

	/**
	 * Copies every bundle entry into a JSON object, wrapping values with JSONObject.wrap, and
	 * sends it as a string; a bundle with a="x" and b=5 becomes {"a":"x","b":5}.
	 */
	@Override
	public void onResult(int resultCode, Bundle bundleObject) {

		if (pendingCallback == null) {
			return;
		}

		JSONObject jsonObj = new JSONObject();
		for (String key : bundleObject.keySet()) {
			try {
				jsonObj.put(key, JSONObject.wrap(bundleObject.get(key)));
			} catch (JSONException e) {
				// A value that cannot be put stops the copy; entries already copied are still
				// sent.
				break;
			}
		}

		Log.i("Google Pay", "onSuccessForGoogle - " + jsonObj.toString());
		pendingCallback.success(jsonObj.toString());

		pendingCallback = null;
	}

	/**
	 * Left empty; wallet data changes reach JavaScript through DataChangeNotifier instead.
	 */
	@Override
	public void onDataChanged() {
	}

	/**
	 * For request code 200, canceled, OK and any other result code send an error, success or
	 * Unknown Error result respectively. Request code 100 and any other code send nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.i("Google Pay", "onActivityResult - requestCode: " + requestCode
				+ "resultCode: " + resultCode);

		if (requestCode == 200) {

			if (resultCode == Activity.RESULT_CANCELED) { 
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.ERROR, "canceled"); 
				// keepCallback is set on each of these results, but pendingCallback is cleared
				// below, so nothing more from this plugin reaches that callback.
				pluginResult.setKeepCallback(true); 
				
				pendingCallback.sendPluginResult(pluginResult); 
				
			} else if (resultCode == Activity.RESULT_OK) { 
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.OK, "success"); 
				pluginResult.setKeepCallback(true); 
				
				pendingCallback.sendPluginResult(pluginResult); 
			}  else {
				  PluginResult pluginResult = new
						  PluginResult(PluginResult.Status.ERROR, "Unknown Error");
						  pluginResult.setKeepCallback(true); 
						  
						  pendingCallback.sendPluginResult(pluginResult); 
			}
		 

		}

		else if (requestCode == 100) {
			switch (resultCode) {
			case Activity.RESULT_CANCELED:

				break;

			case Activity.RESULT_OK:
			default:
				break;
			}
		}
		// Runs for every request code and drops the pending callback even when no result was sent.
		pendingCallback = null;
	}

}
