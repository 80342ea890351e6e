// Stand-in for the Samsung Pay SDK (com.samsung.android.sdk.samsungpay.v2), which no registry
// serves: the base of SamsungPay and CardManager. It keeps one in-memory Samsung Pay wallet per
// application: by default it is ready (SPAY_READY) and holds no card; only a test's own call
// (SamsungPay.setStatus) changes its status. Answers arrive on the main thread, as the service's do.
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.samsungpay.v2.card.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public abstract class SpaySdk {

    public enum ServiceType {
        /**
         * This stub has only APP2APP, unlike the Samsung Pay SDK, whose ServiceType also has other
         * values such as INAPP_PAYMENT.
         */
        APP2APP
    }

    /** onSuccess status of a call that went through. */
    protected static final int ERROR_NONE = 0;
    /** onFail code of a call made while the wallet is not ready; errorReason holds the status. */
    protected static final int ERROR_NOT_READY = -1;

    private static final Map<Context, Wallet> WALLETS = new WeakHashMap<>();

    protected final Wallet wallet;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected SpaySdk(Context context) {
        wallet = walletOf(context);
    }

    protected static synchronized Wallet walletOf(Context context) {
        Context app = context.getApplicationContext();
        Wallet wallet = WALLETS.get(app);
        if (wallet == null) {
            wallet = new Wallet();
            WALLETS.put(app, wallet);
        }
        return wallet;
    }

    /** Bundle of a failed call: errorReason is the wallet's status. */
    protected Bundle notReady() {
        Bundle error = new Bundle();
        error.putInt("errorReason", wallet.status);
        return error;
    }

    protected static final class Wallet {
        public int status = SamsungPay.SPAY_READY;
        /** walletDMId, deviceId and walletUserId of this wallet. */
        public final Bundle info = new Bundle();
        public final List<Card> cards = new ArrayList<>();

        private Wallet() {
            info.putString("walletDMId", UUID.randomUUID().toString());
            info.putString("deviceId", UUID.randomUUID().toString());
            info.putString("walletUserId", UUID.randomUUID().toString());
        }
    }
}
