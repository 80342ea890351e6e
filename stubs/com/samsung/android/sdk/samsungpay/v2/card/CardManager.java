// Stand-in for the Samsung Pay SDK's CardManager (com.samsung.android.sdk.samsungpay.v2.card),
// which no registry serves: lists and adds the cards of the app's in-memory wallet (see SpaySdk).
// An issuer's payload cannot be read here, so the last four digits found in it are taken as the
// funding card's last four (last4Fpan).
package com.samsung.android.sdk.samsungpay.v2.card;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CardManager extends SpaySdk {

    public CardManager(Context context, PartnerInfo partnerInfo) {
        super(context);
    }

    /**
     * The filter is ignored in this stub, which always returns every card of the wallet, unlike
     * the Samsung Pay SDK, which narrows the list by the filter's keys.
     */
    public void getAllCards(Bundle filter, GetCardListener listener) {
        if (wallet.status != SamsungPay.SPAY_READY) {
            Bundle error = notReady();
            mainHandler.post(() -> listener.onFail(ERROR_NOT_READY, error));
            return;
        }
        List<Card> cards = new ArrayList<>(wallet.cards);
        mainHandler.post(() -> listener.onSuccess(cards));
    }

    public void addCard(AddCardInfo addCardInfo, AddCardListener listener) {
        if (wallet.status != SamsungPay.SPAY_READY) {
            Bundle error = notReady();
            mainHandler.post(() -> listener.onFail(ERROR_NOT_READY, error));
            return;
        }
        String digits = String.valueOf(addCardInfo.cardDetail.getString("provisionPayload"))
                .replaceAll("\\D", "");
        Bundle cardInfo = new Bundle();
        cardInfo.putString("cardType", addCardInfo.cardType);
        cardInfo.putString("tokenizationProvider", addCardInfo.tokenizationProvider);
        cardInfo.putString("last4Fpan",
                digits.length() >= 4 ? digits.substring(digits.length() - 4) : null);
        Card card = new Card(UUID.randomUUID().toString(), cardInfo);
        wallet.cards.add(card);
        mainHandler.post(() -> listener.onSuccess(ERROR_NONE, card));
    }
}
