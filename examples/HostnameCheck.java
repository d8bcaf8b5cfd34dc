import app.tls.HostnameMatcher;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Prints a certificate's host names, then whether each given host name matches it. */
public class HostnameCheck {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: HostnameCheck <certificate (PEM or DER)> [host ...]");
            System.exit(2);
        }
        X509Certificate cert;
        try (InputStream in = new FileInputStream(args[0])) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        System.out.println("host names: " + HostnameMatcher.getHostNames(cert));
        for (int i = 1; i < args.length; i++) {
            boolean match = HostnameMatcher.INSTANCE.verifyHost(args[i], cert);
            System.out.println(args[i] + (match ? ": matches" : ": does not match"));
        }
    }
}
