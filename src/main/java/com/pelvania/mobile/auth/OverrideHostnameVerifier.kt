/*
 * Checks a TLS session against a configured hostname instead of the host the connection asked for,
 * using the platform default verifier. If that check fails, an optional fallback name is tried the
 * same way. After that, an IPv4 literal fallback gets one more check against the leaf certificate.
 */
package com.pelvania.mobile.auth

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class OverrideHostnameVerifier(
    private val hostname: String,
    private val fallbackHostname: String? = null,
) : HostnameVerifier {
    /**
     * requestedHost is never read, so the result depends only on the configured names and the
     * session.
     */
    override fun verify(requestedHost: String?, session: SSLSession?): Boolean {
        if (session == null) return false
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        if (defaultVerifier.verify(hostname, session)) {
            return true
        }
        // A null or whitespace-only fallback counts as absent and ends verification with false.
        val fallback = fallbackHostname?.trim().orEmpty()
        if (fallback.isEmpty()) {
            return false
        }
        if (defaultVerifier.verify(fallback, session)) {
            return true
        }
        // IP literal hosts are matched against the leaf certificate directly.
        if (!isIpv4LiteralHost(fallback)) {
            return false
        }
        // Only the first peer certificate is checked, and a non-X509 leaf gives false.
        val certificate = session.peerCertificates.firstOrNull() as? X509Certificate ?: return false
        return certificateMatchesIpLiteralHost(certificate, fallback)
    }
}
