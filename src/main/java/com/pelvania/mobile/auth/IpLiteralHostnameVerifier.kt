/*
 * Decides hostname validity in two steps that never look at the requested host: first the platform
 * default verifier, then a direct check of the leaf certificate.
 */
package com.pelvania.mobile.auth

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

// Verifies the session against the configured IP literal host rather than the requested host.
class IpLiteralHostnameVerifier(
  private val ipLiteralHost: String,
) : HostnameVerifier {
  override fun verify(requestedHost: String?, session: SSLSession?): Boolean {
    if (session == null) return false
    val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    if (defaultVerifier.verify(ipLiteralHost, session)) return true
    // No peer certificates, or a leaf that is not X509, gives false.
    val certificate = session.peerCertificates.firstOrNull() as? X509Certificate ?: return false
    return certificateMatchesIpLiteralHost(certificate, ipLiteralHost)
  }
}
