// Stand-in for the Samsung Pay SDK's SamsungPay (com.samsung.android.sdk.samsungpay.v2), which no
// registry serves: the wallet's status and information. A test sets the status with setStatus.
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public class SamsungPay extends SpaySdk {

    public static final int SPAY_NOT_SUPPORTED = 0;
    public static final int SPAY_NOT_READY = 1;
    public static final int SPAY_READY = 2;

    /**
     * partnerInfo is ignored in this stub, unlike the Samsung Pay SDK, which uses its service id
     * to identify the partner app.
     */
    public SamsungPay(Context context, PartnerInfo partnerInfo) {
        super(context);
    }

    /** Test hook: sets the Samsung Pay status of the app's wallet. */
    public static void setStatus(Context context, int status) {
        walletOf(context).status = status;
    }

    public void getSamsungPayStatus(StatusListener listener) {
        int status = wallet.status;
        mainHandler.post(() -> listener.onSuccess(status, new Bundle()));
    }

    /** Answers the asked keys that the wallet knows. */
    public void getWalletInfo(List<String> keys, StatusListener listener) {
        if (wallet.status != SPAY_READY) {
            Bundle error = notReady();
            mainHandler.post(() -> listener.onFail(ERROR_NOT_READY, error));
            return;
        }
        Bundle info = new Bundle();
        for (String key : keys) {
            if (wallet.info.containsKey(key)) {
                info.putString(key, wallet.info.getString(key));
            }
        }
        mainHandler.post(() -> listener.onSuccess(ERROR_NONE, info));
    }
}
