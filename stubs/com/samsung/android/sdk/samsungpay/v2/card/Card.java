// Stand-in for the Samsung Pay SDK's Card (com.samsung.android.sdk.samsungpay.v2.card), which no
// registry serves: a card in the stand-in's in-memory wallet.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable {

    /**
     * Unlike the Samsung Pay SDK's Card, this stub offers no getCardId for this id.
     */
    private final String cardId;
    private final Bundle cardInfo;

    Card(String cardId, Bundle cardInfo) {
        this.cardId = cardId;
        this.cardInfo = cardInfo;
    }

    public Bundle getCardInfo() {
        return cardInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardId);
        out.writeBundle(cardInfo);
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in.readString(), in.readBundle(Card.class.getClassLoader()));
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
