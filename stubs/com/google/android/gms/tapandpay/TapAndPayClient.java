// Stand-in for the Google Pay TapAndPay SDK client (com.google.android.gms.tapandpay), which no
// registry serves. It keeps one in-memory wallet per application: by default a wallet is there,
// active, and holds no token. Only a test's own call (removeWallet, addToken) changes that.
// Tokenizing flows start an activity for a result through the given Activity, as the wallet's
// screens would; the tokens they add or activate are what listTokens returns.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class TapAndPayClient {

    static final String ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE";
    static final String ACTION_TOKENIZE = "com.google.android.gms.tapandpay.TOKENIZE";
    static final String EXTRA_ISSUER_TOKEN_ID = "issuerTokenId";
    /** Status code of a call that needs an active wallet when there is none. */
    static final int NO_ACTIVE_WALLET = 15002;
    /** Token state of a token ready for payments. */
    static final int STATE_ACTIVE = 5;

    private static final Map<Context, TapAndPayClient> WALLETS = new WeakHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TokenInfo> tokens = new ArrayList<>();
    private final List<TapAndPay.DataChangedListener> listeners = new ArrayList<>();
    /**
     * A new random id for each wallet object, so it changes with every process; the real stable
     * hardware id stays the same for the device.
     */
    private final String stableHardwareId = UUID.randomUUID().toString();
    private String activeWalletId = UUID.randomUUID().toString();

    private TapAndPayClient() {
    }

    static synchronized TapAndPayClient of(Context context) {
        Context app = context.getApplicationContext();
        TapAndPayClient wallet = WALLETS.get(app);
        if (wallet == null) {
            wallet = new TapAndPayClient();
            WALLETS.put(app, wallet);
        }
        return wallet;
    }

    /** Test hook: the app then has no active wallet. */
    public static void removeWallet(Context context) {
        of(context).activeWalletId = null;
    }

    /** Test hook: puts a token from an earlier provisioning in the wallet; returns its issuer token id. */
    public static String addToken(Context context, String fpanLastFour, int tokenState) {
        TokenInfo token = new TokenInfo(UUID.randomUUID().toString(), fpanLastFour, tokenState);
        of(context).change(-1, token);
        return token.getIssuerTokenId();
    }

    public Task<String> getActiveWalletId() {
        if (activeWalletId == null) {
            return Tasks.forException(noWallet());
        }
        return Tasks.forResult(activeWalletId);
    }

    public Task<String> getStableHardwareId() {
        return Tasks.forResult(stableHardwareId);
    }

    public Task<List<TokenInfo>> listTokens() {
        if (activeWalletId == null) {
            return Tasks.forException(noWallet());
        }
        return Tasks.forResult(new ArrayList<>(tokens));
    }

    public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
        listeners.add(listener);
    }

    /** Resumes the token with this issuer token id: it becomes active. */
    public void tokenize(Activity activity, String issuerTokenId, int tokenServiceProvider,
            String displayName, int network, int requestCode) {
        // Marks a matching token active at once and ignores tokenServiceProvider, displayName and
        // network; with the real client the state changes only as the user completes the wallet's
        // screens.
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).getIssuerTokenId().equals(issuerTokenId)) {
                TokenInfo token = tokens.get(i);
                change(i, new TokenInfo(issuerTokenId, token.getFpanLastFour(), STATE_ACTIVE));
            }
        }
        activity.startActivityForResult(new Intent(ACTION_TOKENIZE)
                .putExtra(EXTRA_ISSUER_TOKEN_ID, issuerTokenId), requestCode);
    }

    /** Adds an active token for the request's card. */
    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        // Uses only the request's last digits and adds the token as active before any result; the
        // real client adds a token only after the user accepts in the wallet.
        TokenInfo token = new TokenInfo(UUID.randomUUID().toString(), request.getLastDigits(),
                STATE_ACTIVE);
        change(-1, token);
        activity.startActivityForResult(new Intent(ACTION_PUSH_TOKENIZE)
                .putExtra(EXTRA_ISSUER_TOKEN_ID, token.getIssuerTokenId()), requestCode);
    }

    /** Puts the token at index (or adds it for -1) and tells the listeners on the main thread. */
    private void change(int index, TokenInfo token) {
        if (index < 0) {
            tokens.add(token);
        } else {
            tokens.set(index, token);
        }
        for (TapAndPay.DataChangedListener listener : new ArrayList<>(listeners)) {
            mainHandler.post(listener::onDataChanged);
        }
    }

    private static ApiException noWallet() {
        return new ApiException(new Status(NO_ACTIVE_WALLET, "No active wallet"));
    }
}
