/*
 * Supplies one shared SSLSocketFactory that checks servers against the platform's default trust
 * store. For every socket it makes, it enables each supported protocol whose name starts with TLS.
 * getInstance builds the factory lazily under the class lock. Every createSocket variant then
 * delegates to the wrapped factory and passes the result through enableTls, while cipher suite
 * queries go straight to the wrapped factory.
 */
package net.belvavio.browses.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLSocketFactory over the platform's default trust manager that turns on every TLS version
 * the socket supports (TLS 1.1 and 1.2 are off by default on old Android versions).
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Lazily created; it is read and written only inside the synchronized getInstance.
     */
    private static TlsSocketFactory instance;
    private final SSLSocketFactory delegate;
    private final X509TrustManager trustManager;

    private TlsSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trusted
        // certificates.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        // If several X509 trust managers are returned, the last one is kept; that same one is
        // given to the context and returned by getTrustManager.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) found = (X509TrustManager) tm;
        }
        trustManager = found;
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom lets the
        // provider use its default source.
        context.init(null, new TrustManager[]{trustManager}, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Synchronized, so two threads cannot each build an instance. A setup failure becomes an
     * unchecked IllegalStateException and leaves instance null, so the next call tries again.
     */
    public static synchronized TlsSocketFactory getInstance() {
        if (instance == null) {
            try {
                instance = new TlsSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * Returns the same instance typed as a plain SSLSocketFactory, for APIs such as
     * HttpsURLConnection.setSSLSocketFactory.
     */
    public static SSLSocketFactory getSocketFactory() {
        return getInstance();
    }

    /**
     * The trust manager the SSL context was built with, for callers that need it alongside this
     * factory.
     */
    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Only SSL sockets are changed; any other socket is returned as it is. The enabled list is
     * replaced by every supported name that starts with TLS. For a socket supporting SSLv3, TLSv1,
     * TLSv1.1 and TLSv1.2, the last three are enabled and SSLv3 is not.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> enabled = new ArrayList<>();
            for (String protocol : ssl.getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) enabled.add(protocol);
            }
            ssl.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered form puts TLS over an existing connected socket s, and autoClose decides
        // whether closing the TLS socket also closes s; it gets the same protocol list as new
        // sockets.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
