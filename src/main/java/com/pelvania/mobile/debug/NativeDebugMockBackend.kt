package com.pelvania.mobile.debug

import java.util.concurrent.ConcurrentHashMap

/**
 * The local mock backend of Debug builds. This build is release-like (NativeDebugSession never
 * creates a debug session), so it carries no mock routes: no request is answered locally, no
 * upload URL is a debug one and no debug relationship is bound. Callers then use the real network.
 */
internal object NativeDebugMockBackend {
    /**
     * Request fingerprints of canonical moment items, keyed by itemId.
     */
    val debugCanonicalMomentRequestFingerprints: MutableMap<String, String> = ConcurrentHashMap()

    @Suppress("UNUSED_PARAMETER")
    fun respondIfDebug(
        method: String,
        path: String,
        body: String?,
        accessToken: String?,
        endpointId: String?,
        headers: Map<String, String> = emptyMap(),
    ): NativeDebugMockResponse? = null

    @Suppress("UNUSED_PARAMETER")
    fun respondIfDebug(
        method: String,
        pathWithQuery: String,
        body: String?,
        authToken: String?,
        installationId: String,
    ): NativeDebugMockResponse? = null

    fun isRelationshipBound(): Boolean = false

    @Suppress("UNUSED_PARAMETER")
    fun isDebugUploadUrl(url: String): Boolean = false
}
