package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** test.p12: self-signed, SAN dns:example.com, dns:*.example.org, ip:127.0.0.1, ip:::1. */
public class HostnameMatcherTest {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyStore keyStore;
    private static X509Certificate cert;
    private final HostnameMatcher matcher = HostnameMatcher.INSTANCE;

    @BeforeClass
    public static void loadCertificate() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HostnameMatcherTest.class.getResourceAsStream("test.p12")) {
            keyStore.load(in, PASSWORD);
        }
        cert = (X509Certificate) keyStore.getCertificate("test");
    }

    @Test
    public void verifyHostMatchesNamesAgainstDnsEntriesAndIpLiteralsAgainstIpEntries() {
        assertTrue(matcher.verifyHost("example.com", cert));
        assertTrue(matcher.verifyHost("Example.COM.", cert));
        assertTrue(matcher.verifyHost("www.example.org", cert));
        assertFalse(matcher.verifyHost("a.www.example.org", cert));
        assertFalse(matcher.verifyHost("example.net", cert));
        assertTrue(matcher.verifyHost("127.0.0.1", cert));
        assertFalse(matcher.verifyHost("127.0.0.2", cert));
        assertTrue(matcher.verifyHost("::1", cert));
        assertFalse(matcher.verifyHost("2001:db8::7", cert));
    }

    @Test
    public void verifyChecksTheSessionsPeerCertificate() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            server.setSoTimeout(10_000);
            Future<SSLSession> serverSession = executor.submit(() -> {
                SSLSocket socket = (SSLSocket) server.accept();
                socket.startHandshake();
                return socket.getSession();
            });
            try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                client.startHandshake();
                assertTrue(matcher.verify("www.example.org", client.getSession()));
                assertFalse(matcher.verify("example.net", client.getSession()));
                // The server asked for no client certificate: its peer is not verified.
                assertFalse(matcher.verify("example.com", serverSession.get(10, TimeUnit.SECONDS)));
            }
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void getHostNamesListsIpEntriesBeforeDnsEntries() {
        assertEquals(List.of("127.0.0.1", "::1", "example.com", "*.example.org"),
                HostnameMatcher.getHostNames(cert));
    }

    @Test
    public void matchesDnsPatternRules() {
        // exact match; the pattern's case does not count
        assertTrue(matcher.matchesDnsPattern("example.com", "EXAMPLE.com"));
        assertFalse(matcher.matchesDnsPattern("example.com", "example.co"));
        // a trailing dot on either side
        assertTrue(matcher.matchesDnsPattern("example.com.", "example.com"));
        assertTrue(matcher.matchesDnsPattern("example.com", "example.com."));
        // a wildcard covers exactly one label
        assertTrue(matcher.matchesDnsPattern("a.example.org", "*.example.org"));
        assertFalse(matcher.matchesDnsPattern("a.b.example.org", "*.example.org"));
        assertFalse(matcher.matchesDnsPattern("example.org", "*.example.org"));
        // a wildcard only as the whole first label, never bare
        assertFalse(matcher.matchesDnsPattern("www.example.org", "w*.example.org"));
        assertFalse(matcher.matchesDnsPattern("www.a.org", "www.*.org"));
        assertFalse(matcher.matchesDnsPattern("www.example.org", "*.*.org"));
        assertFalse(matcher.matchesDnsPattern("com", "*"));
        // invalid names and patterns
        assertFalse(matcher.matchesDnsPattern(null, "example.com"));
        assertFalse(matcher.matchesDnsPattern("", "example.com"));
        assertFalse(matcher.matchesDnsPattern(".example.com", ".example.com"));
        assertFalse(matcher.matchesDnsPattern("example.com..", "example.com.."));
        assertFalse(matcher.matchesDnsPattern("example.com", null));
        assertFalse(matcher.matchesDnsPattern("example.com", ""));
    }
}
