/*
 * X509TrustManager that wraps the platform's default trust manager and adds public-key pinning to
 * server checks. The constructor takes the first X509TrustManager from a factory built on the
 * system key store. Client checks and accepted issuers pass straight through to it. Server checks
 * first run the normal chain validation and then compare the leaf certificate's key.
 */
package unnamed;

import android.util.Base64;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when the platform's trust managers accept its chain and the public key of
 * its certificate, Base64 of the encoded key, equals the configured one.
 */
public class HostTrustManager implements X509TrustManager {

    private final String publicKey;
    private final X509TrustManager defaultTrustManager;

    public HostTrustManager(String publicKey) throws NoSuchAlgorithmException, KeyStoreException {
        this.publicKey = publicKey;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's installed CA certificates.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        defaultTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkServerTrusted(chain, authType);
        // chain[0] is the server's own certificate. Its encoded public key bytes are Base64
        // encoded without line breaks, so they compare as one string with the configured value.
        String serverKey = Base64.encodeToString(chain[0].getPublicKey().getEncoded(), Base64.NO_WRAP);
        if (!serverKey.equals(publicKey)) {
            throw new CertificateException("Server public key does not match the configured public key");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
