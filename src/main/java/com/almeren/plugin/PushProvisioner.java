/*
 * Drives push provisioning of a payment card into the device wallet through a TapAndPayClient and
 * reports every outcome to one Callback. create builds the instance and registers a wallet
 * data-changed listener. checkTokenInWallet first looks for an existing token with the same last
 * digits, then falls through to sendWalletInformation, which chains two async lookups and returns
 * a nested Base64 JSON payload. provisionCard decodes a doubly wrapped Base64 JSON request and
 * starts pushTokenize, while requestTokenize resumes a token by its issuer token id. Results
 * arrive on listener threads later, and failures surface through onError with codes 1 to 3.
 */
package com.almeren.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

public class PushProvisioner {
  /**
   * Private so that instances come only from create, which also registers the data-changed
   * listener.
   */
  private PushProvisioner(TapAndPayClient tapAndPayClient, Callback callback, Activity activity) {
    this.callback = callback;
    this.activity = activity;
    this.tapAndPayClient = tapAndPayClient;
  }

  public static PushProvisioner create(
          TapAndPayClient tapAndPayClient,
          PushProvisioner.Callback callback,
          Activity activity) {
    // The same callback is stored in the field and captured by the listener, so results, errors
    // and data changes all reach one receiver.
    PushProvisioner pushProvisioner = new PushProvisioner(tapAndPayClient, callback, activity);
    pushProvisioner.listenForDataChanges(callback);
    return pushProvisioner;
  }

  /**
   * Captures the argument rather than the field, so passing a different callback here routes data
   * changes to it while results and errors still go to the stored callback.
   */
  public void listenForDataChanges(Callback callback) {
    tapAndPayClient.registerDataChangedListener(new TapAndPay.DataChangedListener() {
      @Override
      public void onDataChanged() {
        if (callback != null) {
          callback.onDataChanged();
        }
      }
    });
  }

  /**
   * Runs two async calls in sequence: the hardware id is requested only after the wallet id
   * succeeds. A failed hardware-id task reports nothing, and a failed wallet-id task reports error
   * 2 only for status 15002.
   */
  private void sendWalletInformation(String paymentNetwork,String cardholderName, String cardNickname){
    tapAndPayClient
            .getActiveWalletId()
            .addOnCompleteListener(
                    new OnCompleteListener<String>() {
                      @Override
                      public void onComplete(Task<String> walletIdTask) {
                        if (walletIdTask.isSuccessful()) {
                          // Held in a final local so the inner listener can read it once the
                          // second task completes.
                          final String result = walletIdTask.getResult();
                          tapAndPayClient
                                  .getStableHardwareId()
                                  .addOnCompleteListener(
                                          new OnCompleteListener<String>() {
                                            @Override
                                            public void onComplete(Task<String> task) {
                                              if (task.isSuccessful()) {
                                                // Any exception from building the payload, including
                                                // one rethrown by base64Encode, is turned into error
                                                // 1 instead of escaping the listener.
                                                try {
                                                  String jsonString =
                                                          buildWalletPayload(
                                                                  result,
                                                                  task.getResult(),
                                                                  paymentNetwork,
                                                                  cardholderName,
                                                                  cardNickname);

                                                  Bundle bundle = new Bundle();
                                                  // The receiver reads the payload from this key when
                                                  // it gets result code 300.
                                                  bundle.putString("passthrufromapp_wallet_information",jsonString);
                                                  if (callback != null) {
                                                    callback.onResult(300, bundle);
                                                  }
                                                } catch (Exception ex) {
                                                  reportError(1,"JSON Formatting exception, Incorrect data");
                                                }
                                              }
                                            }
                                          });
                        } else {
                          // case : Wallet is not intialized (no active wallet status code)
                          if (((ApiException) walletIdTask.getException()).getStatusCode()
                                  == 15002) {
                            reportError(2,"Wallet not intialized");
                          }
                        }
                      }
                    });
  }

  /**
   * Matches wallet tokens to the card by FPAN last four digits. States 5, 2 and 4 end with error 3
   * and skip the wallet lookup. A state-3 match sends code 400 with its issuer token id, but the
   * loop keeps going and sendWalletInformation still runs, so the callback can get 400 and then
   * 300.
   */
  public void checkTokenInWallet(String paymentNetwork,String cardholderName, String cardNickname ,String lastDigits) {
    tapAndPayClient
            .listTokens()
            .addOnCompleteListener(
                    new OnCompleteListener<List<TokenInfo>>() {
                      @Override
                      public void onComplete(Task<List<TokenInfo>> task) {
                        if (task.isSuccessful()) {

                          int tokenState;
                          String issuerTokenId;
                          String fpanLastFour;
                          List<TokenInfo> listTokenInfo = task.getResult();
                          for (TokenInfo tokenInfo : listTokenInfo) {
                            fpanLastFour = tokenInfo.getFpanLastFour();
                            // TextUtils.equals returns true when both values are null as well as
                            // when their text is equal.
                            if (TextUtils.equals(fpanLastFour, lastDigits)) {
                              tokenState = tokenInfo.getTokenState();
                              // 5 = active, 2 = pending, 4 = suspended
                              if (tokenState == 5
                                      || tokenState == 2
                                      || tokenState == 4) {
                                reportError(3,"Token already exist in wallet");
                                // Returning here is the only path that skips
                                // sendWalletInformation.
                                return;
                              } else if (tokenState == 3) { // needs identity verification
                                issuerTokenId = tokenInfo.getIssuerTokenId();
                                Bundle bundle = new Bundle();
                                bundle.putString("pending_verification_token", issuerTokenId);
                                if (callback != null) {
                                  callback.onResult(400, bundle);
                                }
                              }
                            }
                          }
                          // Reached when no matching token was active, pending or suspended.
                          sendWalletInformation(
                                  paymentNetwork,
                                  cardholderName,
                                  cardNickname);
                        }
                        else
                        {
                          // A failed token listing is handled like an empty wallet and goes
                          // straight to the wallet lookup.
                          sendWalletInformation(
                                  paymentNetwork,
                                  cardholderName,
                                  cardNickname);
                        }
                      }
                    });
  }

  /**
   * The network name must match one case exactly, such as "VISA". Any other name leaves both the
   * provider and the network at 0, and a null name throws NullPointerException from the switch.
   */
  public void requestTokenize(String issuerTokenId, String cardNetwork, String displayName) {
    int network = 0;
    int tokenServiceProvider = 0;
    switch (cardNetwork) {
      case "VISA":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_VISA;
        network = TapAndPay.CARD_NETWORK_VISA;
        break;
      case "AMEX":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_AMEX;
        network = TapAndPay.CARD_NETWORK_AMEX;
        break;
      case "MASTERCARD":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_MASTERCARD;
        network = TapAndPay.CARD_NETWORK_MASTERCARD;
        break;
      case "DISCOVER":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_DISCOVER;
        network = TapAndPay.CARD_NETWORK_DISCOVER;
        break;
    }
    // Request code 200 is also used by pushTokenize, so the activity sees both flows under one
    // code.
    tapAndPayClient.tokenize(activity, issuerTokenId, tokenServiceProvider, displayName, network, 200);
  }

  /**
   * With no callback set, the error is dropped without any signal.
   */
  private void reportError(int errorCode , String errorInfo) {
    if (callback != null) {
      callback.onError(errorCode,errorInfo);
    }
  }

  @SneakyThrows
  private String base64Encode(String value) {
    if (value == null) {
      throw new Exception("String empty for encoding");
    }
    try {
      return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * DEFAULT accepts line-wrapped input. Malformed Base64 makes Base64.decode throw
   * IllegalArgumentException, which is rethrown unchanged.
   */
  @SneakyThrows
  private String base64Decode(String base64Value) {
    if (base64Value == null) {
      throw new Exception("String empty for decoding");
    }
    try {
      byte[] valueAsBytes = Base64.decode(base64Value, Base64.DEFAULT);
      return new String(valueAsBytes, StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Builds three layers. WalletIdentity JSON is Base64-encoded into walletData, and CardDetails
   * JSON into passthruCardDataFromApp. Both go into a WalletPayload whose JSON is encoded once
   * more, so a reader decodes the outer layer and then each inner field separately. A plain Gson
   * leaves null fields out of its JSON.
   */
  public String buildWalletPayload(
          String walletId,
          String stableHardwareId,
          String paymentNetwork,
          String cardholderName,
          String cardNickname) {

    Gson gson = new Gson();

    WalletIdentity walletIdentity = new WalletIdentity(walletId, stableHardwareId);
    String walletDataAndroid = base64Encode(gson.toJson(walletIdentity));

    CardDetails cardDetails = new CardDetails(cardNickname, paymentNetwork, cardholderName);

    String passthruCardDataFromApp = base64Encode(gson.toJson(cardDetails));
    WalletPayload walletPayload =
            new WalletPayload("Google_Pay", walletDataAndroid, passthruCardDataFromApp);

    return base64Encode(gson.toJson(walletPayload));
  }

  /**
   * Outer JSON object. Each SerializedName value sets the key, and walletType is fixed to
   * "Google_Pay" by buildWalletPayload.
   */
  @Getter
  private class WalletPayload {
    @Expose
    @SerializedName(value = "walletType")
    private String walletType;

    @Expose
    @SerializedName(value = "walletData")
    private String walletData;

    @Expose
    @SerializedName(value = "passthruCardDataFromApp")
    private String passthruCardDataFromApp;

    private WalletPayload(String walletType, String walletData, String passthruCardDataFromApp) {
      this.walletType = walletType;
      this.walletData = walletData;
      this.passthruCardDataFromApp = passthruCardDataFromApp;
    }
  }

  /**
   * Card fields taken from checkTokenInWallet's arguments and carried in the
   * passthruCardDataFromApp layer.
   */
  @Getter
  private class CardDetails {
    @Expose
    @SerializedName("cardNickname")
    private String cardNickname;

    @Expose
    @SerializedName("paymentNetwork")
    private String paymentNetwork;

    @Expose
    @SerializedName("cardholderName")
    private String cardholderName;

    private CardDetails(String cardNickname, String paymentNetwork, String cardholderName) {
      this.cardNickname = cardNickname;
      this.paymentNetwork = paymentNetwork;
      this.cardholderName = cardholderName;
    }
  }

  /**
   * Holds the two ids from sendWalletInformation's chained lookups and is carried in the
   * walletData layer.
   */
  @Getter
  private class WalletIdentity {
    @Expose
    @SerializedName("walletId")
    private String walletId;

    @Expose
    @SerializedName("stableHardwareId")
    private String stableHardwareId;

    private WalletIdentity(String walletId, String stableHardwareId) {
      this.walletId = walletId;
      this.stableHardwareId = stableHardwareId;
    }
  }

  /**
   * passRequest is Base64 JSON whose forWalletSdk field is itself Base64 JSON of CardData. The
   * card must include userAddress and opc, since both are dereferenced without checks. The network
   * mapping matches requestTokenize.
   */
  public void provisionCard(String passRequest) {
    Gson gson = new Gson();
    SdkRequest sdkRequest = gson.fromJson(base64Decode(passRequest), SdkRequest.class);
    // The second decode is what turns the forWalletSdk string into card fields.
    CardData card = gson.fromJson(base64Decode(sdkRequest.getForWalletSdk()), CardData.class);
    String cardNetwork = card.getCardNetwork();

    int network = 0;
    int tokenServiceProvider = 0;
    switch (cardNetwork) {
      case "VISA":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_VISA;
        network = TapAndPay.CARD_NETWORK_VISA;
        break;
      case "AMEX":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_AMEX;
        network = TapAndPay.CARD_NETWORK_AMEX;
        break;
      case "MASTERCARD":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_MASTERCARD;
        network = TapAndPay.CARD_NETWORK_MASTERCARD;
        break;
      case "DISCOVER":
        tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_DISCOVER;
        network = TapAndPay.CARD_NETWORK_DISCOVER;
        break;
    }

    // The JSON city maps to locality, state to administrative area and country to country code.
    // The address name comes from the cardholder name.
    UserAddress userAddress =
            UserAddress.newBuilder()
                    .setAddress1(card.getUserAddress().getAddress1())
                    .setAddress2(card.getUserAddress().getAddress2())
                    .setCountryCode(card.getUserAddress().getCountry())
                    .setLocality(card.getUserAddress().getCity())
                    .setAdministrativeArea(card.getUserAddress().getState())
                    .setName(card.getCardholderName())
                    .setPhoneNumber(card.getPhoneNumber())
                    .setPostalCode(card.getUserAddress().getPostalCode())
                    .build();

    PushTokenizeRequest request =
            new PushTokenizeRequest.Builder()
                    .setOpaquePaymentCard(card.getOpc().getBytes())
                    .setNetwork(network)
                    .setUserAddress(userAddress)
                    .setTokenServiceProvider(tokenServiceProvider)
                    .setDisplayName(card.getDisplayName())
                    .setLastDigits(card.getLastDigits())
                    .build();

    tapAndPayClient.pushTokenize(activity, request, 200);
  }

  /**
   * onResult carries a result code and a Bundle. onDataChanged fires on every wallet data change.
   */
  public interface Callback { // callback object
    /**
     * Result codes sent here are 300 with wallet information and 400 with a pending verification
     * token id.
     */
    void onResult(int errorCode, Bundle bundle);
    void onDataChanged();
    void onError(int errorCode, String errorInfo);
  }

  private Activity activity;
  private String lastValue = "";
  private boolean pending = false;
  /**
   * May be null, and every use is guarded, so calls made without a callback just produce no
   * output.
   */
  private Callback callback;
  private TapAndPayClient tapAndPayClient;
  /**
   * Outer request wrapper whose only field holds the inner Base64 string.
   */
  @Getter
  private class SdkRequest {
    @Expose
    @SerializedName(value = "forWalletSdk")
    private String forWalletSdk;
  }

  /**
   * Inner card payload decoded in provisionCard. Each SerializedName value is the expected JSON
   * key.
   */
  @Getter
  private class CardData {
    @Expose
    @SerializedName(value = "opc")
    private String opc;

    @Expose
    @SerializedName(value = "displayName")
    private String displayName;

    @Expose
    @SerializedName(value = "cardholderName")
    private String cardholderName;

    @Expose
    @SerializedName(value = "lastDigits")
    private String lastDigits;

    @Expose
    @SerializedName(value = "phoneNumber")
    private String phoneNumber;

    @Expose
    @SerializedName(value = "cardNetwork")
    private String cardNetwork;

    @Expose
    @SerializedName(value = "userAddress")
    private Address userAddress;
  }

  /**
   * The JSON keys line1 and line2 fill address1 and address2, which feed the first two address
   * lines of UserAddress.
   */
  @Getter
  private class Address {
    @Expose
    @SerializedName(value = "line1")
    private String address1;

    @Expose
    @SerializedName(value = "line2")
    private String address2;

    @Expose
    @SerializedName(value = "city")
    private String city;

    @Expose
    @SerializedName(value = "state")
    private String state;

    @Expose
    @SerializedName(value = "country")
    private String country;

    @Expose
    @SerializedName(value = "postalCode")
    private String postalCode;
  }
}
