package net.belvavio.browses;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Keeps test runs on this machine: HTTP(S) to any host but the loopback one goes to a closed
 * local port (so it fails at once, without looking the host up), as on a device with no network.
 * Installed for every test by surefire (see pom.xml) and by AppStart.
 */
public class OfflineNetwork extends RunListener {
    /**
     * Every non-local request gets this single proxy, so the failure happens at the connect to
     * 127.0.0.1.
     */
    private static final Proxy DEAD_END = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9));

    public static void install() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                // Only these two exact host strings go direct. Any other loopback spelling also
                // goes to the dead end.
                boolean local = "127.0.0.1".equals(host) || "localhost".equals(host);
                return Collections.singletonList(local ? Proxy.NO_PROXY : DEAD_END);
            }

            // Nothing to record. Each URI has a single choice, so there is no other proxy to fall
            // back to.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @Override
    public void testRunStarted(Description description) {
        // Runs before any test class, so network use during class setup is covered too.
        install();
    }
}
