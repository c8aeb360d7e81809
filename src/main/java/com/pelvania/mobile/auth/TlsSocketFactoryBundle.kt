/*
 * Pairs an SSL socket factory with its X.509 trust manager.
 */
package com.pelvania.mobile.auth

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class TlsSocketFactoryBundle(
    val socketFactory: SSLSocketFactory,
    val trustManager: X509TrustManager
)
