/*
 * Builds the OkHttp client for remote image requests with `buildTlsCompatOkHttpClient`. It passes
 * the target URL, an optional authority override, the config's debug CA PEM and an optional Host
 * header. The factory is a function object that `createLifeScreenRemoteImageClient` creates and
 * invokes in one step.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.TlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import java.net.URL
import okhttp3.OkHttpClient

private class LifeScreenRemoteImageClientFactory(
    private val targetUrl: URL,
    private val authorityOverride: TlsAuthorityOverride?,
    private val config: LifeScreenRemoteImageConfig,
    private val hostHeaderOverride: String?
) : () -> OkHttpClient {
    /**
     * Connect, read and write each get 30 seconds, while the 45-second call timeout caps the whole
     * request.
     */
    override fun invoke(): OkHttpClient = buildTlsCompatOkHttpClient(
        url = targetUrl,
        authorityOverride = authorityOverride,
        debugCaPem = config.debugCaPem,
        hostHeaderOverride = hostHeaderOverride,
        connectTimeoutMs = 30_000L,
        readTimeoutMs = 30_000L,
        writeTimeoutMs = 30_000L,
        callTimeoutMs = 45_000L
    )
}

/**
 * Each call builds a new client.
 */
internal fun createLifeScreenRemoteImageClient(
    url: URL,
    override: TlsAuthorityOverride?,
    config: LifeScreenRemoteImageConfig,
    hostHeaderValue: String?,
): OkHttpClient = LifeScreenRemoteImageClientFactory(url, override, config, hostHeaderValue)()
