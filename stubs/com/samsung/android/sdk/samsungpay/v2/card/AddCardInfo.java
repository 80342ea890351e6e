// Stand-in for the Samsung Pay SDK's AddCardInfo (com.samsung.android.sdk.samsungpay.v2.card),
// which no registry serves: a card an issuer adds, with its provisioning payload.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

public class AddCardInfo {

    final String cardType;
    final String tokenizationProvider;
    final Bundle cardDetail;

    public AddCardInfo(String cardType, String tokenizationProvider, Bundle cardDetail) {
        this.cardType = cardType;
        this.tokenizationProvider = tokenizationProvider;
        this.cardDetail = cardDetail;
    }
}
