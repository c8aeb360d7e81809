/*
 * Reads and patches the signed-in user's product profile through the session BFF and returns an
 * updated session snapshot. get and update both go through send. On the IO dispatcher, send builds
 * platform config from the current runtime config and an installation id, executes one request
 * with the session's access token, and parses the reply into the snapshot. Avatar media keys in
 * the reply are turned into URLs against the configured API URL. A registration-time idempotency
 * key can be derived so the same account and endpoint always produce the same key.
 */
package com.pelvania.mobile.profile

import android.content.Context
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAuthResponseParser
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeSessionBffClient
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.runtime.PelvaniaProductPlatformConfig
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.core.PlatformHttpClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PELVANIA_PRODUCT_ID = "pelvania"
private const val PELVANIA_ANDROID_CLIENT_ID = "pelvania-android"
private const val PELVANIA_PRODUCT_PROFILE_PATH = "/mobile/v1/products/pelvania/profile"

/**
 * Builds a name-based UUID from the client id, account id and endpoint id. Retries of registration
 * for the same account and endpoint therefore send an identical key. A blank id after trimming
 * throws IllegalArgumentException.
 */
internal fun pelvaniaRegistrationProfileIdempotencyKey(
    session: NativeAuthSessionSnapshot,
): String {
    val accountId = session.accountId.trim()
    val endpointId = session.endpointId.trim()
    require(accountId.isNotEmpty()) { "accountId is required" }
    require(endpointId.isNotEmpty()) { "endpointId is required" }
    val seed = "$PELVANIA_ANDROID_CLIENT_ID:registration-profile:$accountId:$endpointId"
    return "pelvania-registration-profile-${UUID.nameUUIDFromBytes(seed.toByteArray()).toString()}"
}

/**
 * The product's own profile (nickname, avatar media key, sex, birth date) on the Pelvania BFF.
 * Each read or write returns the session with those fields replaced from the server's answer.
 */
class PelvaniaProductProfileRepository internal constructor(
    private val runtimeConfigProvider: () -> RuntimeConfig,
    private val installationIdProvider: () -> String,
    private val httpClientFactory: (RuntimeConfig) -> PlatformHttpClient,
    private val parser: NativeAuthResponseParser = NativeAuthResponseParser(),
) {
    /**
     * A GET carries no body and no idempotency key.
     */
    suspend fun get(session: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
        send(session, "GET", body = "", idempotencyKey = null)

    /**
     * Null fields are left as the server holds them; clearAvatar sends an explicit null media key.
     */
    suspend fun update(
        session: NativeAuthSessionSnapshot,
        nickname: String?,
        avatarMediaKey: String?,
        sex: String? = null,
        birthDate: String? = null,
        clearAvatar: Boolean = false,
        idempotencyKey: String = "pelvania-profile-${UUID.randomUUID()}",
    ): NativeAuthSessionSnapshot {
        // Each text field is trimmed, and a blank value becomes Kotlin null just like an absent
        // one.
        val body = simpleJsonObject(
            "nickname" to nickname?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
            "avatar_media_key" to if (clearAvatar) {
                "null"
            } else {
                avatarMediaKey?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString)
            },
            "sex" to sex?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
            "birth_date" to birthDate?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        )
        return send(session, "PATCH", body, idempotencyKey)
    }

    private suspend fun send(
        session: NativeAuthSessionSnapshot,
        method: String,
        body: String,
        idempotencyKey: String?,
    ): NativeAuthSessionSnapshot = withContext(Dispatchers.IO) {
        val runtimeConfig = runtimeConfigProvider()
        val platformConfig = PelvaniaProductPlatformConfig.build(
            runtimeConfig,
            session.installationId?.trim()?.takeIf { it.isNotEmpty() } ?: installationIdProvider(),
        )
        // A new BFF client and HTTP client are built for every request from the config read just
        // above, so config changes take effect on the next call.
        val response = NativeSessionBffClient(platformConfig, httpClientFactory(runtimeConfig)).execute(
            method = method,
            path = PELVANIA_PRODUCT_PROFILE_PATH,
            accessToken = session.accessToken,
            idempotencyKey = idempotencyKey,
            body = body,
        )
        // The current session is passed in so the parser can return it with only the profile
        // fields replaced.
        parser.parseProductProfileSession(
            rawJson = response.body(),
            currentSession = session,
            avatarMediaKeyUrlResolver = { mediaKey -> buildProfileAvatarUrl(runtimeConfig.apiUrl, mediaKey) },
        )
    }

    companion object {
        /**
         * The runtime config provider defaults to a read function called on every request. The
         * installation id store is created once, here. debugCaPem, when given, is handed to each
         * HTTP client the factory builds.
         */
        fun fromContext(
            context: Context,
            runtimeConfigProvider: () -> RuntimeConfig = pelvaniaRuntimeConfigProvider()::read,
            installationIdProvider: () -> String = InstallationIdStore.fromContext(context)::ensure,
            debugCaPem: ByteArray? = null,
        ): PelvaniaProductProfileRepository = PelvaniaProductProfileRepository(
            runtimeConfigProvider = runtimeConfigProvider,
            installationIdProvider = installationIdProvider,
            httpClientFactory = { config -> PelvaniaPlatformHttpClient(config::platformBffAuthorityHost, debugCaPem) },
        )
    }
}
