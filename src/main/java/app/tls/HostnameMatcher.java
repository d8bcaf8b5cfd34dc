package app.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import util.InetAddressUtil;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Verifies host names against the subject alternative names of X.509 certificates.
 * Does not support internationalized domain names.
 */
public final class HostnameMatcher implements HostnameVerifier {

    /**
     * Shared instance; the private constructor stops other instances, and no method keeps state
     * between calls.
     */
    public static final HostnameMatcher INSTANCE = new HostnameMatcher();

    private HostnameMatcher() {
    }

    public static List<String> getHostNames(X509Certificate certificate) {
        List<String> subjectAltNamesIp = getSubjectAltNamesOfType(certificate, /* ipaddress */ 7);
        List<String> subjectAltNamesDns = getSubjectAltNamesOfType(certificate, /* dns */ 2);
        List<String> subjectAltNames = new ArrayList<String>(
                subjectAltNamesIp.size() + subjectAltNamesDns.size());
        // IP entries come before DNS entries in the returned list.
        subjectAltNames.addAll(subjectAltNamesIp);
        subjectAltNames.addAll(subjectAltNamesDns);
        return subjectAltNames;
    }

    private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<String>();
        try {
            // A null result means the certificate has no subject alternative name extension. Each
            // entry is a list of the type code and then the value.
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List<?> subjectAltName : subjectAltNames) {
                // Entries that are null or lack a value are skipped rather than failing the whole
                // list.
                if (subjectAltName == null || subjectAltName.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) subjectAltName.get(0);
                if (altNameType == null || altNameType != type) {
                    continue;
                }
                String altName = (String) subjectAltName.get(1);
                if (altName != null) {
                    result.add(altName);
                }
            }
            return result;

        } catch (CertificateParsingException e) {
            // A certificate that fails to parse yields no names, so it matches no host.
            return Collections.emptyList();
        }
    }

    /**
     * Returns true if the certificate matches the given hostname.
     */
    private boolean matchesDnsNames(String hostName, X509Certificate certificate) {
        // Only the host is lowercased here; matchesDnsPattern lowercases the pattern.
        hostName = hostName.toLowerCase(Locale.US);
        List<String> altNames = getSubjectAltNamesOfType(certificate, 2);
        for (String altName : altNames) {
            if (matchesDnsPattern(hostName, altName)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesIpAddresses(String ipAddress, X509Certificate certificate) {
        List<String> altNames = getSubjectAltNamesOfType(certificate, 7);
        for (int i = 0, size = altNames.size(); i < size; i++) {
            if (ipAddress.equalsIgnoreCase(altNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if {@code hostName} matches the
     * {@code certificate}.
     */
    public boolean verifyHost(String hostName, X509Certificate certificate) {
        // IP literals are checked only against IP entries, and names only against DNS entries.
        return InetAddressUtil.isIpAddress(hostName)
            ? matchesIpAddresses(hostName, certificate)
            : matchesDnsNames(hostName, certificate);
    }

    /**
     * Returns true if {@code hostName} matches the DNS name pattern {@code pattern}.
     */
    public boolean matchesDnsPattern(String hostName, String pattern) {
        // Rejects null, empty, a leading dot, or an empty last label such as "a..".
        if (hostName == null || hostName.length() == 0 || hostName.startsWith(".")
                || hostName.endsWith("..")) {
            // Invalid domain name
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".")
                || pattern.endsWith("..")) {
            // Invalid pattern/domain name
            return false;
        }

        // Normalize hostName and pattern by turning them into absolute domain names if they are not
        // yet absolute, so that "example.com" and "example.com." match each other.
        if (!hostName.endsWith(".")) {
            hostName += '.';
        }
        if (!pattern.endsWith(".")) {
            pattern += '.';
        }
        // A wildcard is only accepted as the prefix "*." of the entire pattern, and it matches
        // a single label only.
        pattern = pattern.toLowerCase(Locale.US);
        if (pattern.contains("*")) {
            // The '*' must be the first character, followed by a dot, and must be the only '*'.
            // "*.example.com." passes; "w*.example.com." fails.
            if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
                return false;
            }
            // The wildcard must cover at least one character, so the host cannot be shorter than
            // the pattern.
            if (hostName.length() < pattern.length()) {
                return false;
            }
            // Reject a bare wildcard.
            if ("*.".equals(pattern)) {
                return false;
            }
            // For "*.example.com." the suffix is ".example.com.".
            String suffix = pattern.substring(1);
            if (!hostName.endsWith(suffix)) {
                return false;
            }
            int suffixStartIndexInHostName = hostName.length() - suffix.length();
            if (suffixStartIndexInHostName <= 0) {
                return true;
            }
            // Reject any subdomain matches.
            int lastDotIndexBeforeSuffixStart = hostName.lastIndexOf('.', suffixStartIndexInHostName - 1);
            return (lastDotIndexBeforeSuffixStart == -1);
        }
        // Without a wildcard, the names must be equal after normalization. hostName is compared as
        // given, not lowercased.
        return hostName.equals(pattern);
    }

    /**
     * Returns true if the first peer certificate of {@code session} matches {@code hostName}.
     */
    @Override
    public boolean verify(String hostName, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // The first peer certificate is the server's own. An unverified peer throws an
            // SSLException and counts as no match.
            return verifyHost(hostName, (X509Certificate) certificates[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}
