/*
 * Exposes Samsung Pay provisioning to JavaScript as a Cordova plugin. initialize reads the issuer
 * name and partner id from the app's string resources, and every request builds its SDK objects
 * from them with the APP2APP service type. Device and card checks call the SDK directly and answer
 * in their listeners. Pass-thru data and push requests go through SamsungPayManager, each with a
 * fresh WalletRequestHandler that holds that request's callback and turns the manager's success
 * and failure codes into results. Beyond the two resource values, no state is kept between
 * requests.
 */
package com.almeren.plugin;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class InAppProvisionSamsung extends CordovaPlugin {

    /**
     * These are the same action names as the Tap and Pay plugin, but here
     * generatePassThruDataFromApp takes the card's last four as its first argument, ahead of
     * network, holder name and nickname.
     */
    private static final String CHECK_DEVICE_ELIGIBILITY = "checkDeviceEligibility";
    private static final String CHECK_CARD_ELIGIBILITY = "checkCardEligibility";
    private static final String GENERATE_PASS_THRU_DATA_FROM_APP = "generatePassThruDataFromApp";
    private static final String SEND_PASS_REQUEST_DATA_TO_SDK = "sendPassRequestDataToSdk";

    /**
     * Both are set once in initialize and read by every request.
     */
    private String issuerName;
    private String partnerId;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d("Samsung_Pay","initialize");

        // The resource names must exist in the app. getIdentifier returns 0 for a missing name,
        // and getString(0) then throws, failing initialize.
        issuerName = getResourceString("spay_issuer_name");
        partnerId = getResourceString("spay_sid");
        Log.d("Samsung_Pay","issuerName:" +issuerName +", sid:" +partnerId);
    }


    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

        Log.d("Samsung_Pay","execute action:" +action);

        // Each known action returns true even when it fails, since failures go out through
        // callbackContext.error; false marks the action as unknown.
        if (action.equals(CHECK_DEVICE_ELIGIBILITY)) {

            try {
                checkDeviceStatus(callbackContext);
            } catch (Exception e) {

                Log.e("Samsung_Pay", "checkDeviceEligibility failed :", e);

                callbackContext.error(e.getMessage());

            }

            return true;
        } else if (action.equals(CHECK_CARD_ELIGIBILITY)) {

            try {

                String cardLastFour = args.getString(0);

                checkCardEligibility(cardLastFour, callbackContext);
            } catch (Exception e) {

                Log.e("Samsung_Pay", "checkCardEligibility failed :", e);

                callbackContext.error(e.getMessage());
            }

            return true;
        } else if (action.equals(GENERATE_PASS_THRU_DATA_FROM_APP)) {

            try {

                String cardLastFour = args.getString(0);
                String paymentNetwork = args.getString(1);
                String cardholderName =  args.getString(2);
                String cardNickname = args.getString(3);



                generatePassThruData(cardLastFour, paymentNetwork, cardholderName, cardNickname, callbackContext);
            } catch (Exception e) {
                Log.e("Samsung_Pay", "addCardToWallet failed :", e);

                callbackContext.error(e.getMessage());
            }

            return true;
        } else if (action.equals(SEND_PASS_REQUEST_DATA_TO_SDK)) {

            try {

                String passRequest = args.getString(0);
                sendPassRequest(passRequest, callbackContext);
            }
            catch (Exception e) {
                Log.e("Samsung_Pay", "sendPassRequestDataToSdk failed :", e);

                callbackContext.error(e.getMessage());

            }
            return true;
        }

        return false;
    }





    /**
     * Only SPAY_READY succeeds. Not-supported, not-ready, unknown statuses and onFail all send an
     * error naming the status or code.
     */
    public void checkDeviceStatus(final CallbackContext callback) {

        try {
            Bundle extraData = new Bundle();
            extraData.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
            PartnerInfo partnerInfo = new PartnerInfo(partnerId, extraData); // Set sid

            SamsungPay mSamsungPay = new SamsungPay(cordova.getActivity(), partnerInfo);
            mSamsungPay.getSamsungPayStatus(new StatusListener() {
                @Override
                public void onSuccess(int status, Bundle bundle) {

                    switch (status) {
                        case SamsungPay.SPAY_NOT_SUPPORTED:
                            callback.error("SPay not supported : " + status);
                            break;

                        case SamsungPay.SPAY_NOT_READY:
                            callback.error("SPay not ready : " + status);
                            break;

                        case SamsungPay.SPAY_READY:
                            // Success carries the literal text shown, not a value from the SDK.
                            callback.success("walletDMId");

                            break;
                        default:
                            callback.error("Error: Unknown exception : " + status);
                            break;
                    }
                }

                @Override
                public void onFail(int errorCode, Bundle bundle) {

                    callback.error("Error: Unknown exception : " + errorCode);
                }
            });

        } catch (Exception e) {
            // Catches only exceptions thrown while building the SDK objects or starting the query;
            // later outcomes come through the listener.
            callback.error("Unhandled exception: " + e.getMessage());

        }

    }

    /**
     * Answers a boolean result: true unless some card returned for this issuer already ends in
     * cardLastFour.
     */
    public void checkCardEligibility(final String cardLastFour, final CallbackContext callback) {
        try {

            Log.d("Samsung_Pay","Entered checkCardEligibility cardLastFour:" + cardLastFour);

            Bundle issuerData = new Bundle();
            issuerData.putString("issuerName",this.issuerName);

            Bundle extraData = new Bundle();
            extraData.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
            PartnerInfo partnerInfo = new PartnerInfo(this.partnerId, extraData); // Set sid
            CardManager cardManager = new CardManager(cordova.getActivity(), partnerInfo);

            cardManager.getAllCards(issuerData, new GetCardListener() {
                @Override
                public void onSuccess(List<Card> cardList) {

                    // Starts true, so an empty or null list, or a list with no match, reports the
                    // card as eligible.
                    boolean isCardEligible = true;

                    if(cardList == null || cardList.isEmpty()) {
                        Log.d("Samsung_Pay","getAllCards onSuccess no cards available");
                    } else {

                        Log.d("Samsung_Pay", "getAllCards onSuccess noOfCards:" + cardList.size());

                        for(Card card : cardList) {

                            // Cards without card info are skipped rather than counted as matches.
                            if(card.getCardInfo() != null) {

                                Bundle cardInfo = card.getCardInfo();

                                String last4Dpan = cardInfo.getString("last4Dpan");
                                String last4Fpan = cardInfo.getString("last4Fpan");

                                // Either the device or the funding last four may match. For
                                // example, a card with last4Fpan 2222 makes a check for 2222
                                // answer false, and the loop stops at that first match.
                                if(TextUtils.equals(last4Dpan, cardLastFour) || TextUtils.equals(last4Fpan, cardLastFour)) {
                                    isCardEligible = false;
                                    break;
                                }
                            }

                        }

                    }

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,isCardEligible);
                    callback.sendPluginResult(pluginResult);

                }

                @Override
                public void onFail(int errorCode,  Bundle bundle) {

                    // 999 is the value used when the bundle has no errorReason entry.
                    int errorReason = bundle.getInt("errorReason", 999);
                    Log.d("Samsung_Pay", "getAllCards onFail error:" +errorCode +", errorReason:" +errorReason);

                    callback.error("Error:" +errorCode +", errorReason:" +errorReason);

                }

            });


        } catch (Exception e) {

            callback.error("Unhandled exception: " + e.getMessage());
        }
    }

    /**
     * The wallet information arrives later in WalletRequestHandler.onSuccessForSamsung under
     * REQUEST_WALLET_INFORMATION, or as an error through onFailureForSamsung. The catch here
     * covers only exceptions thrown while starting the request.
     */
    public void generatePassThruData(final String cardLastFour, String paymentNetwork, String cardholderName, String cardNickname, final CallbackContext context) {

        Log.d("Samsung_Pay","Entered generatePassThruDataFromApp cardLastFour:"+cardLastFour + ", paymentNetwork:"+paymentNetwork + ", cardholderName:"
                +cardholderName +", cardNickname" +cardNickname);

        WalletRequestHandler walletRequestHandler = new WalletRequestHandler(this.issuerName, this.partnerId,context);
        SamsungPayManager wallet  = walletRequestHandler.wallet;


        try{
            wallet.getWalletInformation(cardLastFour,  paymentNetwork,  cardholderName,cardNickname);

        } catch (Exception e) {
            context.error("Unhandled exception: " + e.getMessage());
        }

    }


    /**
     * The push status or failure arrives through this request's WalletRequestHandler; only
     * exceptions thrown while starting the push are caught here.
     */
    public void sendPassRequest( String passRequest, final CallbackContext context) {
        WalletRequestHandler walletRequestHandler = new WalletRequestHandler(this.issuerName, this.partnerId,context);
        SamsungPayManager wallet  = walletRequestHandler.wallet;

        try {

            wallet.pushToWallet(passRequest);
        } catch (Exception e) {
            context.error("Unhandled exception: " + e.getMessage());
        }
    }



    /**
     * Resolves a string resource by name within the app's own package at run time.
     */
    private String getResourceString(String name) {
        int id = cordova.getActivity().getResources().getIdentifier(name, "string", cordova.getActivity().getPackageName());

        return cordova.getActivity().getString(id);
    }

    /**
     * Ties one SamsungPayManager request to the Cordova callback that started it, so each result
     * goes to the right JavaScript caller.
     */
    private class WalletRequestHandler implements SamsungPayManager.SamsungUtilityListener
    {
        public final SamsungPayManager wallet;
        private final CallbackContext callback;


        private WalletRequestHandler(String issuerName, String partnerId, CallbackContext context)
        {
            // The manager gets this handler as its listener. The partner id passed is the outer
            // field, which is also what both callers supply.
            this.wallet = SamsungPayManager.getInstance(this,  cordova.getActivity(), issuerName, InAppProvisionSamsung.this.partnerId);

            this.callback = context;
        }

        @Override
        public void addToWalletInProgressForSamsung(int currentCount,  int totalCount, Bundle bundle) {
            Log.d("Samsung_Pay", "SamsungUtilityListener addToWalletInProgress currentCount:"+currentCount +",totalCount:"+totalCount);
        }

        /**
         * Each known code sends a fixed message; any other code sends its number, for example
         * Unexpected error errorCode:7.
         */
        @Override
        public void onFailureForSamsung(int errorCode, Bundle bundle) {
            Log.d("Samsung_Pay", "SamsungUtilityListener failure errorCode:" + errorCode);
            // Code 200 means the card is already in the wallet. For a push failure, the bundle's
            // detail code is not sent to JS.
            switch (errorCode)
            {
                case SamsungPayManager.ERROR_CODE_JSON_FORMATTING_EXCEPTION:
                    callback.error("Error while formatting JSON");

                    break;
                case SamsungPayManager.ERROR_CODE_WALLET_NOT_INTIALIZED:
                    callback.error("Error Wallet not initialized");

                    break;

                case 200:
                    callback.error("Card already exists in wallet");

                    break;

                case SamsungPayManager.ERROR_CODE_PUSH_TO_WALLET_FAILURE:
                {
                    callback.error("Push to wallet failed");

                }
                break;
                default:

                    callback.error("Unexpected error errorCode:" + errorCode);

            }

        }

        @Override
        public void onSuccessForSamsung(int id, Bundle bundle) {
            Log.d("Samsung_Pay", "SamsungUtilityListener success requestCode:" + id);


            switch (id)
            {
                case SamsungPayManager.REQUEST_WALLET_INFORMATION:
                {
                    String walletInfo = bundle.getString(SamsungPayManager.PASSTHRUFROMAPP_WALLET_INFORMATION);
                    callback.success(walletInfo);

                }
                    break;

                case SamsungPayManager.REQUEST_CODE_PUSH_CARD_TO_WALLET:
                {

                    int status = bundle.getInt(SamsungPayManager.SAMSUNG_PUSH_TO_WALLET_SUCCESS_STATUS);

                    // callback.success(int) delivers a number to JavaScript rather than a string.
                    callback.success(status);

                }
                break;

                case SamsungPayManager.REQUEST_CARD_STATUS:
                {

                    String cardStatus = bundle.getString(SamsungPayManager.CARD_STATUS);

                    callback.success(cardStatus);
                }
                break;

                default:
                    callback.success("Unhandled success response - requestCode: "+id);
            }

        }

    }
}
