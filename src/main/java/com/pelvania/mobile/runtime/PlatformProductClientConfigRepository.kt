/*
 * Fetches the product client config from the platform BFF and persists the parsed result. sync
 * builds a fresh SDK config from the current runtime config and endpoint id on every call. It
 * sends an authenticated GET, rejects non-2xx statuses, and parses and validates the body. It then
 * saves the snapshot to the optional store before returning it. clear only empties that store.
 */
package com.pelvania.mobile.runtime

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformRequestHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The dependencies are lambdas that sync calls on each run, so runtime config or endpoint id
 * changes apply on the next sync.
 */
class PlatformProductClientConfigRepository(
    private val runtimeConfigProvider: () -> RuntimeConfig,
    private val endpointIdProvider: () -> String,
    private val httpClient: PlatformHttpClient,
    private val attestationProvider: PlatformAppAttestationProvider,
    private val appVersionProvider: () -> String = { "0.1.0" },
    private val clock: () -> Long = System::currentTimeMillis,
    private val store: PlatformProductClientConfigStore? = null,
) {
    companion object {
        /**
         * Wires the production dependencies. The endpoint id comes from EndpointIdStore.ensure.
         * The HTTP client reads its authority host from the runtime config through a lambda. The
         * store is created from the application context.
         */
        fun fromContext(
            context: Context,
            runtimeConfigProvider: () -> RuntimeConfig,
            endpointIdStore: EndpointIdStore,
            attestationProvider: PlatformAppAttestationProvider = PlatformAppAttestationProvider.NONE,
            debugCaPem: ByteArray? = null,
        ): PlatformProductClientConfigRepository {
            val appContext = context.applicationContext
            return PlatformProductClientConfigRepository(
                runtimeConfigProvider = runtimeConfigProvider,
                endpointIdProvider = { endpointIdStore.ensure() },
                httpClient = PelvaniaPlatformHttpClient(
                    authorityHostProvider = { runtimeConfigProvider().platformBffAuthorityHost },
                    debugCaPem = debugCaPem,
                ),
                attestationProvider = attestationProvider,
                store = PlatformProductClientConfigStore.fromContext(appContext),
            )
        }
    }

    // Runs on Dispatchers.IO so the network call and store write stay off the caller's thread. A
    // failure in config building, the request or parsing propagates and nothing is saved.
    suspend fun sync(session: NativeAuthSessionSnapshot): PlatformProductClientConfigSnapshot =
        withContext(Dispatchers.IO) {
            val sdkConfig = PelvaniaProductPlatformConfig.build(
                runtimeConfig = runtimeConfigProvider(),
                installationId = endpointIdProvider(),
            )
            // The !! makes a null header map throw NullPointerException before any request is
            // sent.
            val headers = PlatformRequestHeaders.authenticatedJson(
                sdkConfig,
                session.accessToken,
                attestationProvider,
                "product_client_config.read",
            )!!
            // normalizedAppVersion replaces a blank version with "0.1.0".
            headers["X-Platform-App-Version"] = normalizedAppVersion(appVersionProvider())

            val response = httpClient.execute(
                PlatformRequest(
                    "GET",
                    sdkConfig.resolveBffPath("mobile/v1/products/${sdkConfig.productId()}/client-config"),
                    headers,
                    "",
                ),
            )
            // Any status outside 200..299, such as 304 or 401, throws IllegalStateException
            // carrying the code.
            if (response.statusCode() !in 200..299) {
                error("product client config request failed: HTTP ${response.statusCode()}")
            }
            // The expected ids come from the same SDK config that built the URL, so a body
            // describing another product fails validation. save runs only after parsing succeeds.
            parseProductClientConfig(
                rawJson = response.body(),
                expectedProductId = sdkConfig.productId(),
                expectedAppId = sdkConfig.appId(),
                syncedAtEpochMs = clock(),
            ).also { snapshot ->
                store?.save(snapshot)
            }
        }

    // Removes only the persisted snapshot, and does nothing when no store was supplied.
    fun clear() {
        store?.clear()
    }
}
