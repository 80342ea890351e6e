/*
 * Builds the Apache HttpClient that backs the Volley stack, choosing it by the integer SSL mode
 * code passed to createClient. The bypass and pinned builders follow one recipe. Each uses an
 * empty key store and an SSLSocketFactory subclass whose overridden createSocket methods delegate
 * to its own TLS SSLContext. Each sets HTTP/1.1 with UTF-8 content and a scheme registry mapping
 * http to 80 and https to 443, under a thread-safe connection manager so one client can serve
 * Volley's worker threads. The two subclasses differ only in the trust managers given to that
 * context.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import com.beltera.locationsdk.config.SslMode;
import com.beltera.locationsdk.error.HttpsSchemeException;
import com.beltera.locationsdk.error.PublicKeyMismatchException;

/**
 *
 * Client factory used to instantiate Volley's HTTP Client.
 * The client is either a default HTTP Client, a client whose
 * socket factory uses the platform's default trust managers,
 * or a client whose trust manager checks the server against
 * the given public key.
 */
public class HttpClientFactory {

    /**
     * Default port registered for the https scheme in both custom registries.
     */
    private final int port = 443;

    /**
     * Any failure while building the client is wrapped in HttpsSchemeException, so the caller
     * handles a single checked type.
     */
    private final HttpClient createBypassClient() throws HttpsSchemeException {
        try {
            //Create a custom SSL Socket generator
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty key store. It only
            // satisfies the superclass constructor, since sockets come from the subclass's own
            // context.
            trustStore.load(null, null);
            SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
            // Strict verification requires the certificate's host name to match the requested
            // host, with wildcards limited to one level.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Register the protocols and their ports
            SchemeRegistry registry = new SchemeRegistry();
            // Plain http stays available on port 80 alongside https.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, port));
            // A thread-safe manager is needed because Volley runs several network threads that
            // share this one client.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            //Generate the Client
            return new DefaultHttpClient(manager, params);
        } catch (Exception e){
            throw new HttpsSchemeException(e);
        }
    }

    /**
     * SSL Socket generator that validates server certificates
     * with the platform's default trust managers.
     */
    class TrustAllSocketFactory extends SSLSocketFactory {
        /**
         * Created in a field initializer, so a NoSuchAlgorithmException from getInstance
         * propagates out of the constructor, which declares it.
         */
        public SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // Passing null key managers, trust managers and random source makes the context use
            // the platform default for each, so server certificates are checked against the system
            // trust store.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Both socket creation paths are overridden so that every connection, whether created
            // fresh or layered over an existing socket, comes from sslContext rather than from the
            // superclass's context.
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }

    //Default Client
    public HttpClient createDefaultClient() {
        // The fresh client serves only as a source of the library's standard scheme registry and
        // params. A new client is built around them with a thread-safe connection manager, and the
        // source client is not returned.
        DefaultHttpClient client  = new DefaultHttpClient();
        ClientConnectionManager manager = client.getConnectionManager();
        HttpParams params = client.getParams();
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, manager.getSchemeRegistry()), params);
    }

    public HttpClient createClient(int sslMode, String publicKey, Context context) throws HttpsSchemeException, PublicKeyMismatchException {
        // Mode codes come from SslMode. A code that matches none of the three branches yields
        // null.
        if(sslMode == SslMode.SSL_BYPASS.getCode()){
            return createBypassClient();
        } else if(sslMode == SslMode.SSL_SECURED.getCode()){
            return createDefaultClient();

        } else if(sslMode == SslMode.SSL_PUBLIC_KEY_PINNING.getCode()){
            // publicKey is used only in this mode, and context is not read by any builder.
            return createPinnedClient(publicKey, context);
        }
        return null;
    }

    /**
     * Unlike the bypass builder, every failure here surfaces as PublicKeyMismatchException,
     * including key store or TLS setup errors unrelated to key comparison.
     */
    private final HttpClient createPinnedClient(String publicKey, Context context) throws PublicKeyMismatchException {
        try{
            //Create a custom Socket Factory
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            //Create a socket factory to support pinning public key mismatches
            SSLSocketFactory sf = new PinnedSocketFactory(publicKey, trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Register the protocols and their ports
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, port));
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            //Generate the Client
            return new DefaultHttpClient(manager, params);
        }catch (Exception e){
            throw new PublicKeyMismatchException(e);
        }
    }

    //SSL Socket generator whose trust manager checks the server
    //against the given public key.
    class PinnedSocketFactory extends SSLSocketFactory {
        public SSLContext sslContext = SSLContext.getInstance("TLS");
        public PinnedSocketFactory(String publicKey, KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // The single HostTrustManager, given the expected public key, replaces the platform
            // trust managers entirely. The context therefore accepts exactly the servers this one
            // manager accepts.
            HostTrustManager trustManager = new HostTrustManager(publicKey);
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        }
        @Override
        public Socket createSocket() throws IOException {
            // As in TrustAllSocketFactory, sockets come from the pinned sslContext on both
            // creation paths.
            return sslContext.getSocketFactory().createSocket();
        }
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }
}
