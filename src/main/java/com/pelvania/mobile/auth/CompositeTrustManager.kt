/*
 * Combines two X509 trust managers and a set of bundled server certificate fingerprints into one
 * trust decision. Server chains go to the primary, then the secondary, and finally to a leaf
 * fingerprint match. Client chains use only the two managers. Accepted issuers and bundled
 * fingerprints are computed once at construction and never change.
 */
package com.pelvania.mobile.auth

import android.util.Log
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class CompositeTrustManager(
  private val primary: X509TrustManager,
  private val secondary: X509TrustManager,
  bundledCertificates: List<X509Certificate> = emptyList(),
) : X509TrustManager {
  // Issuers of both managers, de-duplicated by subject and serial number.
  private val acceptedIssuerList: Array<X509Certificate> = (primary.acceptedIssuers.toList() + secondary.acceptedIssuers.toList())
    .distinctBy { certificate -> certificate.subjectX500Principal.name + ":" + certificate.serialNumber }
    .toTypedArray()

  /**
   * Built once from the constructor list. With the default empty list no chain can match, so
   * server trust then rests only on the two managers.
   */
  private val bundledServerFingerprints: Set<String> = bundledCertificates
    .map(::certificateFingerprint)
    .toSet()

  override fun getAcceptedIssuers(): Array<X509Certificate> = acceptedIssuerList

  override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
    try {
      // Any CertificateException from the primary is discarded, so the secondary's result,
      // including its exception, is final.
      primary.checkClientTrusted(chain, authType)
    } catch (_: CertificateException) {
      secondary.checkClientTrusted(chain, authType)
    }
  }

  // Falls back to the secondary manager, then to the bundled server certificate fingerprints.
  override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
    try {
      primary.checkServerTrusted(chain, authType)
    } catch (primaryException: CertificateException) {
      try {
        secondary.checkServerTrusted(chain, authType)
      } catch (secondaryException: CertificateException) {
        // Reached only when both managers reject the chain. A leaf fingerprint match lets the
        // method return normally; otherwise the primary's exception is thrown with the secondary's
        // attached as suppressed.
        if (!matchesBundledServerCertificate(chain)) {
          primaryException.addSuppressed(secondaryException)
          throw primaryException
        }
      }
    }
  }

  private fun matchesBundledServerCertificate(chain: Array<out X509Certificate>): Boolean {
    if (chain.isEmpty()) {
      // runCatching keeps a logging failure from changing the result, and an empty chain is never
      // accepted by fingerprint.
      runCatching {
        Log.w(
          "PelvaniaNativeAuth",
          "bundled_cert_match_skipped chainEmpty bundledFingerprintCount=${bundledServerFingerprints.size}",
        )
      }
      return false
    }
    val chainFingerprints = chain.map(::certificateFingerprint)
    // Only the leaf certificate is matched against the bundled fingerprints.
    val matched = bundledServerFingerprints.contains(chainFingerprints.first())
    if (!matched) {
      runCatching {
        Log.w(
          "PelvaniaNativeAuth",
          "bundled_cert_mismatch chainSize=${chain.size} " +
            "chainFingerprints=${chainFingerprints.joinToString(",")} " +
            "bundledFingerprints=${bundledServerFingerprints.joinToString(",")}",
        )
      }
    }
    return matched
  }
}
