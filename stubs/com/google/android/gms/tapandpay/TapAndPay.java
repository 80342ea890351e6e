// Stand-in for the Google Pay TapAndPay SDK (com.google.android.gms.tapandpay), which no registry
// serves: only the members the plug-ins call. Constant values are the stand-in's own.
package com.google.android.gms.tapandpay;

import android.app.Activity;

public final class TapAndPay {

    public static final int TOKEN_PROVIDER_AMEX = 1;
    public static final int TOKEN_PROVIDER_MASTERCARD = 2;
    public static final int TOKEN_PROVIDER_VISA = 3;
    public static final int TOKEN_PROVIDER_DISCOVER = 4;

    public static final int CARD_NETWORK_AMEX = 1;
    public static final int CARD_NETWORK_MASTERCARD = 2;
    public static final int CARD_NETWORK_VISA = 3;
    public static final int CARD_NETWORK_DISCOVER = 4;

    private TapAndPay() {
    }

    /** Hears every change to the wallet's tokens. */
    public interface DataChangedListener {
        void onDataChanged();
    }

    /** The client of the app's one in-memory wallet. */
    public static TapAndPayClient getClient(Activity activity) {
        return TapAndPayClient.of(activity);
    }
}
