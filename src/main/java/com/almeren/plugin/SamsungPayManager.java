/*
 * Wraps the Samsung Pay SDK for a partner Activity and runs two asynchronous flows. The first flow
 * starts at the public getWalletInformation, which checks Samsung Pay status. If the wallet is
 * ready, getRegisteredCards looks for a card with the given last four digits. If no match is
 * found, the private overload fetches wallet identifiers and builds a nested Base64/JSON
 * passthrough string. The second flow is pushToWallet, which unpacks a doubly encoded request and
 * adds the card through CardManager. All results reach the caller only through
 * SamsungUtilityListener, and every call checks that listener for null, so results are silently
 * dropped when it is null.
 */
package com.almeren.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SamsungPayManager {

    /**
     * Success-bundle key, paired with REQUEST_WALLET_INFORMATION, whose value is the outer Base64
     * string from generatePassThruFromApp.
     */
    public static final String PASSTHRUFROMAPP_WALLET_INFORMATION = "passthrufromapp_wallet_information";
    /**
     * Success-bundle key, paired with REQUEST_CARD_STATUS, used only when a matching card is
     * already in the wallet.
     */
    public static final String CARD_STATUS = "card_status";
    public static final int REQUEST_WALLET_INFORMATION = 100;

    /**
     * Keys for the pushToWallet callbacks: the success bundle carries the SDK status and Card, and
     * the failure bundle carries the SDK error code and error Bundle.
     */
    public static final String SAMSUNG_PUSH_TO_WALLET_SUCCESS_STATUS = "samsung_push_to_wallet_succes_status";
    public static final String SAMSUNG_PUSH_TO_WALLET_SUCCESS_CARD_INFORAMTION = "samsung_push_to_wallet_succes_card_inforamtion";
    public static final String SAMSUNG_PUSH_TO_WALLET_FAILURE_ERROR_CODE = "samsung_push_to_wallet_failure_error_code";
    public static final String SAMSUNG_PUSH_TO_WALLET_FAILURE_ERROR_BUNDLE = "samsung_push_to_wallet_failure_error_bundle";
    /**
     * Every failure bundle built in this class puts a readable message under this key, next to a
     * numeric code passed separately.
     */
    public static final String ERROR_MESSAGE = "error_message";
    private static final String ERROR_MESSAGE_WALLET_NOT_INITIALIZED = "Wallet not initialized";
    private static final String ERROR_MESSAGE_DECODING_STRING_EMPTY = "String empty for decoding";
    private static final String ERROR_MESSAGE_ENCODING_STRING_EMPTY = "String empty for encoding";
    private static final String ERROR_MESSAGE_JSON_FORMATTING_EXCEPTION = "JSON Formatting exception, Incorrect data";
    private static final String ERROR_MESSAGE_PUSH_TO_WALLET_FAILURE = "Push to wallet failure";
    private static final String ERROR_MESSAGE_CARD_EXISTS = "Card already exists in wallet";
    private static final String ERROR_MESSAGE_INVALID_PAYMENT_NETWORK = "Invalid payment network";

    /**
     * Request codes 100, 200 and 300 tell apart the three kinds of onSuccessForSamsung call.
     */
    public static final int REQUEST_CARD_STATUS = 200;

    public static final int REQUEST_CODE_PUSH_CARD_TO_WALLET = 300;

    /**
     * Error codes 1–3 are passed as the first argument of onFailureForSamsung, in place of a
     * request code.
     */
    public static final int ERROR_CODE_WALLET_NOT_INTIALIZED = 2;

    public static final int ERROR_CODE_JSON_FORMATTING_EXCEPTION = 1;

    public static final int ERROR_CODE_PUSH_TO_WALLET_FAILURE = 3;

    /**
     * Network and type literals matched exactly, with case and spelling as written, by
     * getPaymentNetwork and pushToWallet.
     */
    private static final String VISA = "VISA";
    private static final String AMEX = "AMEX";
    private static final String MASTERCARD = "MASTERCARD";
    private static final String MDES = "MDES";
    private static final String SAMSUNG_PAY = "Samsung_Pay";
    private static final String CREDIT = "CREDIT";
    private static final String DISCOVER = "DISCOVER";

    /**
     * Set once in the constructor; partnerClass is the Activity given to every SamsungPay and
     * CardManager built here.
     */
    private Activity partnerClass;
    private SamsungUtilityListener samsungUtilityListener;
    private String SID_SAMSUNG;
    private String issuerName;

    private SamsungPayManager(SamsungUtilityListener samsungUtilityListener, Activity partnerClass, String issuerName, String SID) {
        this.partnerClass = partnerClass;
        this.samsungUtilityListener = samsungUtilityListener;
        this.SID_SAMSUNG = SID;
        this.issuerName = issuerName;
    }

    /**
     * Builds a fresh instance on every call rather than caching one, so listener and SID are bound
     * per instance.
     */
    public static SamsungPayManager getInstance(SamsungUtilityListener samsungUtilityListener, Activity partnerClass, String issuerName, String SID) {
        return new SamsungPayManager(samsungUtilityListener, partnerClass, issuerName, SID);
    }

    /**
     * Called only after the card check finds no match; asks the SDK for wallet identifiers and
     * reports the passthrough string under code 100.
     */
    private void getWalletInformation(final String paymentNetwork, final String cardholderName, final String cardNickname){
        Bundle bundle = new Bundle();
        bundle.putString("issuerName", issuerName);
        bundle.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());

        PartnerInfo partnerInfo = new PartnerInfo(SID_SAMSUNG, bundle);
        // Three keys are requested, but onSuccess reads only walletUserId and deviceId.
        ArrayList<String> walletInfoList = new ArrayList<>();
        walletInfoList.add("walletDMId");
        walletInfoList.add("deviceId");
        walletInfoList.add("walletUserId");

        StatusListener getWalletInfoListener = new StatusListener() {
            @Override
            public void onSuccess(int status, Bundle bundle) {
                // Any exception thrown while serialising or encoding is reported as code 1 instead
                // of escaping the SDK callback.
                try {
                    String passthruWalletInfo = generatePassThruFromApp(bundle.getString("walletUserId"),bundle.getString("deviceId"), paymentNetwork, cardholderName, cardNickname);
                    Bundle sucessBundle = new Bundle();
                    sucessBundle.putString(PASSTHRUFROMAPP_WALLET_INFORMATION, passthruWalletInfo);
                    if(samsungUtilityListener!=null) {
                        samsungUtilityListener.onSuccessForSamsung(REQUEST_WALLET_INFORMATION, sucessBundle);
                    }

                }catch (Exception e){
                    Bundle failureBundle = new Bundle();
                    failureBundle.putString(ERROR_MESSAGE, ERROR_MESSAGE_JSON_FORMATTING_EXCEPTION);
                    if(samsungUtilityListener!=null) {
                        samsungUtilityListener.onFailureForSamsung(ERROR_CODE_JSON_FORMATTING_EXCEPTION, failureBundle);
                    }
                }
            }

            @Override
            public void onFail(int errorCode, Bundle bundle) {
                // The SDK's errorCode and bundle are dropped; every wallet-info failure is
                // reported as code 2.
                walletNotInitializedError();
            }
        };

        SamsungPay samsungPay = new SamsungPay(partnerClass, partnerInfo);
        samsungPay.getWalletInfo(walletInfoList, getWalletInfoListener);
    }

    /**
     * Normalises a network name: "MASTER" and "MASTERCARD" both give "MASTERCARD", while "visa"
     * throws because matching is case-sensitive. A null argument fails in the string switch with
     * NullPointerException.
     */
    public static String getPaymentNetwork(String paymentNetwork) throws InvalidPaymentNetworkException {
        switch (paymentNetwork){
            case VISA:
                return VISA;
            case MASTERCARD:
                return MASTERCARD;
            case "MASTER":
                return MASTERCARD;
            case DISCOVER:
                return DISCOVER;
            case AMEX:
                return AMEX;
            default:
                throw new InvalidPaymentNetworkException();
        }
    }

    /**
     * Builds three layers: JSON of {walletId, deviceId} is Base64-encoded into walletData, and
     * JSON of the card-holder fields is Base64-encoded into passthruCardDataFromApp. Both are
     * wrapped with walletType "Samsung_Pay", and the wrapper's JSON is Base64-encoded again. A
     * reader must decode the outer string, then each inner field.
     */
    private String generatePassThruFromApp(String walletId, String deviceId, String paymentNetwork, String cardholderName, String cardNickname){
        Gson gson = new Gson();
        WalletIdentity walletIdentity = new WalletIdentity(walletId, deviceId);
        String encodedWalletData = generateBase64Encopding(gson.toJson(walletIdentity));

        CardHolderInfo cardHolderInfo = new CardHolderInfo(cardNickname, paymentNetwork, cardholderName);
        String encodedPassthruCardData = generateBase64Encopding(gson.toJson(cardHolderInfo));

        PassThruPayload passThruPayload = new PassThruPayload(SAMSUNG_PAY, encodedWalletData, encodedPassthruCardData);
        String passThruString = gson.toJson(passThruPayload);
        return generateBase64Encopding(passThruString);
    }

    /**
     * Public entry point for the first flow. It checks Samsung Pay status first, so no card lookup
     * happens on an unsupported or unready device.
     */
    public void getWalletInformation(final String cardLastFour, final String paymentNetwork, final String cardholderName, final String cardNickname){
        Bundle extra = new Bundle();
        extra.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
        PartnerInfo partnerInfo = new PartnerInfo(SID_SAMSUNG, extra);
        SamsungPay mSamsungPay = new SamsungPay(partnerClass, partnerInfo);

        mSamsungPay.getSamsungPayStatus(new StatusListener() {
            @Override
            public void onSuccess(int samsungPayStatus, Bundle samsungPayStatusBundle) {
                // Only SPAY_READY continues; not-supported, not-ready and any unknown status all
                // end in the same code 2 failure.
                switch (samsungPayStatus) {
                    case SamsungPay.SPAY_NOT_SUPPORTED:
                        walletNotInitializedError();
                        break;
                    case SamsungPay.SPAY_NOT_READY:
                        walletNotInitializedError();
                        break;
                    case SamsungPay.SPAY_READY:
                        getRegisteredCards(cardLastFour,paymentNetwork, cardholderName, cardNickname);
                        break;
                    default:
                        walletNotInitializedError();
                }
            }
            @Override
            public void onFail(int errorCode, Bundle bundle) {
                walletNotInitializedError();
            }
        });
    }

    /**
     * Shared failure path, reporting code 2 with the "Wallet not initialized" message.
     */
    private void walletNotInitializedError(){
        Bundle failureBundle = new Bundle();
        failureBundle.putString(ERROR_MESSAGE, ERROR_MESSAGE_WALLET_NOT_INITIALIZED);
        if(samsungUtilityListener!=null){
            samsungUtilityListener.onFailureForSamsung(ERROR_CODE_WALLET_NOT_INTIALIZED, failureBundle);
        }
    }

    /**
     * With a null or empty cardLastFour, the card lookup is skipped and wallet information is
     * fetched directly.
     */
    private void getRegisteredCards(final String cardLastFour, final String paymentNetwork, final String cardholderName, final String cardNickname){
        if(TextUtils.isEmpty(cardLastFour)){
            getWalletInformation(paymentNetwork, cardholderName, cardNickname);
            return;
        }
        // issuerName goes in the bundle given to getAllCards, while the PartnerInfo bundle carries
        // only the service type.
        Bundle extra = new Bundle();
        extra.putString("issuerName", issuerName);
        Bundle extraForPartner = new Bundle();
        extraForPartner.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
        PartnerInfo partnerInfo = new PartnerInfo(SID_SAMSUNG, extraForPartner);
        CardManager cardManager = new CardManager(partnerClass, partnerInfo);

        GetCardListener mGetCardListener = new GetCardListener() {

            @Override
            public void onSuccess(List<Card> list) {

                // A null or empty card list counts as "card absent", so the flow goes on to wallet
                // information.
                if(list==null || list.isEmpty()){
                    getWalletInformation(paymentNetwork,cardholderName, cardNickname);
                } else {
                    boolean cardPresent = false;
                    for(Card card: list){
                        // Cards with no info bundle cannot be compared and are skipped rather than
                        // counted as matches.
                        if(card.getCardInfo()==null){
                            continue;
                        }
                        // TextUtils.equals is null-safe. For example, a card whose last4Fpan is
                        // "1234" matches cardLastFour "1234", which stops the loop at the first
                        // match.
                        if(TextUtils.equals(card.getCardInfo().getString("last4Fpan"), cardLastFour)){
                            cardPresent = true;
                            break;
                        }
                    }
                    // A match is reported as a success with code 200, not as a failure, and no
                    // passthrough string is produced in that case.
                    if(cardPresent){
                        Bundle sucessBundle = new Bundle();
                        sucessBundle.putString(CARD_STATUS, ERROR_MESSAGE_CARD_EXISTS);
                        if(samsungUtilityListener!=null) {
                            samsungUtilityListener.onSuccessForSamsung(REQUEST_CARD_STATUS, sucessBundle);
                        }
                    }
                    else{
                        getWalletInformation(paymentNetwork, cardholderName, cardNickname);
                    }
                }
            }

            @Override
            public void onFail(int errorCode, Bundle bundle) {
                // A failed card lookup is treated the same as "card absent": the flow continues to
                // wallet information instead of reporting an error.
                getWalletInformation(paymentNetwork, cardholderName, cardNickname);
            }
        };
        cardManager.getAllCards(extra, mGetCardListener);

    }

    /**
     * NO_WRAP keeps the output on one line, which matters because these strings are nested inside
     * JSON and encoded again.
     */
    private String generateBase64Encopding(String input)  {
        try{
            if(input==null){
                throw new Exception(ERROR_MESSAGE_ENCODING_STRING_EMPTY);
            }

            return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);

        } catch (Exception ex){
            // rethrow always throws, so this throw only satisfies the compiler. The original
            // exception propagates unchanged and unchecked.
            throw rethrow(ex);
        }
    }

    /**
     * DEFAULT decoding also accepts input that contains line breaks. Malformed Base64 raises
     * IllegalArgumentException, which is passed through as it is.
     */
    private String decodeBase64Encoding(String encodedInput) {
        try{
            if(encodedInput==null){
                throw new Exception(ERROR_MESSAGE_DECODING_STRING_EMPTY);
            }

            byte[] decodedStringBytes = Base64.decode(encodedInput, Base64.DEFAULT);
            return new String(decodedStringBytes, StandardCharsets.UTF_8);

        } catch (Exception ex){
            throw rethrow(ex);
        }
    }

    /**
     * Unlike the other flows, decoding or JSON errors here are not caught. They propagate to the
     * caller instead of reaching onFailureForSamsung.
     */
    public void pushToWallet(String encodedWalletString) {
        Gson gson = new Gson();

        WalletRequest pushToWalletRequest = gson.fromJson(decodeBase64Encoding(encodedWalletString), WalletRequest.class);

        // The forWalletSdk field is itself Base64-encoded JSON, so the input is decoded and parsed
        // twice to reach CardProvisionData.
        CardProvisionData cardProvisionData = gson.fromJson(decodeBase64Encoding(pushToWalletRequest.getForWalletSdk()), CardProvisionData.class);

        Bundle extra = new Bundle();
        extra.putString("issuerName", issuerName);
        extra.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());

        PartnerInfo partnerInfo = new PartnerInfo(SID_SAMSUNG, extra);

        // Only an exact "CREDIT" stays CREDIT. Any other value, for example "credit" or "PREPAID",
        // is sent as "DEBIT".
        String cardType = cardProvisionData.getCardType().equals(CREDIT)?CREDIT:"DEBIT";
        Bundle provisionPayload = new Bundle();
        // cardDetail is passed to the SDK unchanged under the key "provisionPayload".
        provisionPayload.putString("provisionPayload",cardProvisionData.getCardDetail());
        // "MDES" maps to "MC"; every other provider string, including null-free unknown values,
        // maps to "VI".
        String tokenizationProvider = cardProvisionData.getTokenizationProvider().equals(MDES)? "MC" : "VI" ;

        AddCardInfo addCardInfo = new AddCardInfo(cardType,tokenizationProvider,provisionPayload);
        AddCardListener mAddCardListener=new AddCardListener() {
            @Override
            public void onSuccess(int status, Card card) {
                Bundle sucessBundle = new Bundle();
                // On success the SDK's Card object and status are passed back together under code
                // 300.
                sucessBundle.putParcelable(SAMSUNG_PUSH_TO_WALLET_SUCCESS_CARD_INFORAMTION, card);
                sucessBundle.putInt(SAMSUNG_PUSH_TO_WALLET_SUCCESS_STATUS,status);
                if(samsungUtilityListener!=null) {
                    samsungUtilityListener.onSuccessForSamsung(REQUEST_CODE_PUSH_CARD_TO_WALLET, sucessBundle);
                }
            }

            @Override
            public void onFail(int errorCode, Bundle errorData) {
                Bundle failureBundle = new Bundle();
                failureBundle.putInt(SAMSUNG_PUSH_TO_WALLET_FAILURE_ERROR_CODE, errorCode);
                failureBundle.putBundle(SAMSUNG_PUSH_TO_WALLET_FAILURE_ERROR_BUNDLE, errorData);
                failureBundle.putString(ERROR_MESSAGE, ERROR_MESSAGE_PUSH_TO_WALLET_FAILURE);
                if(samsungUtilityListener!=null){
                    samsungUtilityListener.onFailureForSamsung(ERROR_CODE_PUSH_TO_WALLET_FAILURE, failureBundle);
                }

            }

            @Override
            public void onProgress(int progressCurrent, int progressTotal, Bundle extraData) {
                if(samsungUtilityListener!=null) {
                    samsungUtilityListener.addToWalletInProgressForSamsung(progressCurrent,  progressTotal, extraData);

                }

            }
        };
        CardManager cardManager = new CardManager(partnerClass, partnerInfo);
        cardManager.addCard(addCardInfo, mAddCardListener);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast never fails and the checked exception escapes
        // without a throws clause.
        throw (T) thrown;
    }

    /**
     * Callback contract: onSuccessForSamsung gets codes 100, 200 or 300, onFailureForSamsung gets
     * codes 1–3, and progress comes only from pushToWallet.
     */
    public interface SamsungUtilityListener{
        void onSuccessForSamsung(int requestCode, Bundle successBundle);
        void onFailureForSamsung(int requestCode, Bundle exceptionBundle);
        void addToWalletInProgressForSamsung(int progressCurrent, int progressTotal, Bundle extraData);
    }

    /**
     * Gson reads fields by reflection, so the JSON keys are the field names walletId and deviceId;
     * the private accessors play no part in serialisation.
     */
    private class WalletIdentity{

        private String walletId;

        private String deviceId;

        private WalletIdentity(String walletId, String deviceId) {
            this.walletId = walletId;
            this.deviceId = deviceId;
        }

        private String getWalletId() {
            return walletId;
        }

        private void setWalletId(String walletId) {
            this.walletId = walletId;
        }

        private String getDeviceId() {
            return deviceId;
        }

        private void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /**
     * Serialised to JSON with the keys cardNickname, paymentNetwork and cardholderName, then
     * Base64-encoded into the passthrough payload.
     */
    private class CardHolderInfo{

        private String cardNickname;

        private String paymentNetwork;

        private String cardholderName;

        private CardHolderInfo(String cardNickname, String paymentNetwork, String cardholderName) {
            this.cardNickname = cardNickname;
            this.paymentNetwork = paymentNetwork;
            this.cardholderName = cardholderName;
        }

        private String getCardNickname() {
            return cardNickname;
        }

        private void setCardNickname(String cardNickname) {
            this.cardNickname = cardNickname;
        }

        private String getPaymentNetwork() {
            return paymentNetwork;
        }

        private void setPaymentNetwork(String paymentNetwork) {
            this.paymentNetwork = paymentNetwork;
        }

        private String getCardholderName() {
            return cardholderName;
        }

        private void setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
        }
    }

    /**
     * Outer passthrough object whose JSON, Base64-encoded, is the final string returned under
     * PASSTHRUFROMAPP_WALLET_INFORMATION.
     */
    private class PassThruPayload{

        private String walletType;

        private String walletData;

        private String passthruCardDataFromApp;

        private PassThruPayload(String walletType, String walletData, String passthruCardDataFromApp) {
            this.walletType = walletType;
            this.walletData = walletData;
            this.passthruCardDataFromApp = passthruCardDataFromApp;
        }

        private String getWalletType() {
            return walletType;
        }

        private void setWalletType(String walletType) {
            this.walletType = walletType;
        }

        private String getWalletData() {
            return walletData;
        }

        private void setWalletData(String walletData) {
            this.walletData = walletData;
        }

        private String getPassthruCardDataFromApp() {
            return passthruCardDataFromApp;
        }

        private void setPassthruCardDataFromApp(String passthruCardDataFromApp) {
            this.passthruCardDataFromApp = passthruCardDataFromApp;
        }
    }

    /**
     * Checked exception thrown by getPaymentNetwork for any name outside the five accepted
     * spellings.
     */
    private static class InvalidPaymentNetworkException extends Exception {

        private InvalidPaymentNetworkException() {
            super(ERROR_MESSAGE_INVALID_PAYMENT_NETWORK);
        }
    }

    private class CardProvisionData{

        @SerializedName("cardType")
        @Expose
        private String cardType;

        @SerializedName("tokenizationProvider")
        @Expose
        private String tokenizationProvider;

        @SerializedName("cardDetail")
        @Expose
        private String cardDetail;

        private String getCardDetail() {
            return cardDetail;
        }

        private void setCardDetail(String cardDetail) {
            this.cardDetail = cardDetail;
        }

        private String getTokenizationProvider() {
            return tokenizationProvider;
        }

        private void setTokenizationProvider(String tokenizationProvider) {
            this.tokenizationProvider = tokenizationProvider;
        }

        private String getCardType() {
            return cardType;
        }

        private void setCardType(String cardType) {
            this.cardType = cardType;
        }
    }

    /**
     * Outer request parsed from pushToWallet's decoded argument; only forWalletSdk is read.
     */
    private class WalletRequest{

        @SerializedName("walletType")
        @Expose
        private String walletType;

        @SerializedName("forWalletSdk")
        @Expose
        private String forWalletSdk;

        private String getWalletType() {
            return walletType;
        }

        private void setWalletType(String walletType) {
            this.walletType = walletType;
        }

        private String getForWalletSdk() {
            return forWalletSdk;
        }

        private void setForWalletSdk(String forWalletSdk) {
            this.forWalletSdk = forWalletSdk;
        }
    }
}
