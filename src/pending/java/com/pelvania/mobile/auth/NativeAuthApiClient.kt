package com.pelvania.mobile.auth

import com.pelvania.mobile.network.MobileCoreApiTransport
import com.platform.sdk.core.PlatformAppAttestationProvider
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeAuthApiClient(
    private val baseUrlProvider: () -> String,
    private val authorityHostProvider: () -> String = { "" },
    private val endpointIdProvider: () -> String,
    private val parser: NativeAuthResponseParser = NativeAuthResponseParser(),
    debugCaPem: ByteArray? = null,
    private val platformProfileHeadersProvider: () -> Map<String, String> = { emptyMap() },
    private val relationshipBffBaseUrlProvider: () -> String = { "" },
    private val relationshipBffAuthorityHostProvider: () -> String = { "" },
    private val appAttestationProvider: PlatformAppAttestationProvider = PlatformAppAttestationProvider.NONE,
) {
    private val coreApiTransport = MobileCoreApiTransport(baseUrlProvider)
    // Built once at construction, so the PEM cannot change for this instance.
    private val debugCaSocketFactory: SSLSocketFactory? = buildDebugCaSocketFactory(debugCaPem)

    // Returns Nothing, so every legacy auth method below throws a 410 with errorCode
    // LEGACY_CORE_AUTH_DISABLED and never yields a result or sends a request.
    private fun unsupportedCoreAuthTransport(operation: String): Nothing =
        throw NativeAuthApiException(
            httpStatus = 410,
            message = "$operation must use Platform Account SDK native auth.",
            errorCode = "LEGACY_CORE_AUTH_DISABLED"
        )

    // Uses 503, not 410, so callers can tell a relationship action that is blocked by a missing
    // BFF base URL apart from a permanently disabled auth flow.
    private fun relationshipBffContractBlocked(operation: String): Nothing =
        throw NativeAuthApiException(
            httpStatus = 503,
            message = "$operation requires the published Pelvania relationship BFF contract.",
            errorCode = "RELATIONSHIP_BFF_CONTRACT_BLOCKED"
        )

    private fun requireRelationshipBffBaseUrl(): String {
        val baseUrl = relationshipBffBaseUrlProvider().trim().removeSuffix("/")
        // An empty or all-whitespace base URL throws rather than building a relative URL.
        if (baseUrl.isEmpty()) {
            relationshipBffContractBlocked("Relationship actions")
        }
        return baseUrl
    }

    // The path must start with "/"; "/relationships/x" yields
    // "/mobile/v1/products/pelvania/relationships/x".
    private fun relationshipBffPath(path: String): String =
        "/mobile/v1/products/pelvania" + path

    private fun isRelationshipBffPath(path: String): Boolean =
        path.substringBefore('?').startsWith("/mobile/v1/products/pelvania/relationships/")

    suspend fun sendOtp(
        phoneNumber: String,
        purpose: String = "login"
    ): NativeOtpChallenge {
        // The signature is kept for callers, but every call throws.
        unsupportedCoreAuthTransport("sendOtp")
    }

    suspend fun verifyOtp(
        challengeId: String,
        phoneNumber: String,
        code: String
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("verifyOtp")
    }

    suspend fun login(
        phoneNumber: String,
        password: String,
        currentSession: NativeAuthSessionSnapshot? = null
    ): NativePasswordLoginResult {
        unsupportedCoreAuthTransport("login")
    }

    suspend fun verifyPasswordLoginMfa(
        challengeId: String,
        phoneNumber: String,
        code: String,
        currentSession: NativeAuthSessionSnapshot? = null
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("verifyPasswordLoginMfa")
    }

    suspend fun resetPassword(
        challengeId: String,
        phoneNumber: String,
        code: String,
        newPassword: String,
        currentSession: NativeAuthSessionSnapshot? = null
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("resetPassword")
    }

    suspend fun updatePelvaniaProductProfile(
        session: NativeAuthSessionSnapshot,
        displayName: String? = null,
        avatarMediaKey: String? = null,
        sex: String? = null,
        birthDate: String? = null
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("updatePelvaniaProductProfile")
    }

    suspend fun getPelvaniaProductProfile(
        session: NativeAuthSessionSnapshot
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("getPelvaniaProductProfile")
    }

    suspend fun refreshSession(
        session: NativeAuthSessionSnapshot
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("refreshSession")
    }

    suspend fun revokeSession(
        session: NativeAuthSessionSnapshot
    ) {
        unsupportedCoreAuthTransport("revokeSession")
    }

    // Runs on Dispatchers.IO and targets the session's own baseUrl, not baseUrlProvider.
    suspend fun getActiveSpaceSelection(
        session: NativeAuthSessionSnapshot
    ): NativeActiveSpaceSelection = withContext(Dispatchers.IO) {
        parser.parseActiveSpaceSelection(
            request(
                "/accounts/me/active-space",
                "GET",
                accessToken = session.accessToken,
                baseUrl = session.baseUrl
            )
        )
    }

    suspend fun setActiveSpace(
        session: NativeAuthSessionSnapshot,
        spaceId: String
    ): NativeActiveSpaceSelection = withContext(Dispatchers.IO) {
        parser.parseActiveSpaceSelection(
            request(
                "/accounts/me/active-space",
                "PUT",
                jsonObject("spaceId" to jsonString(spaceId.trim())),
                session.accessToken,
                session.baseUrl
            )
        )
    }

    suspend fun getMe(session: NativeAuthSessionSnapshot): NativeAccountProfile = withContext(Dispatchers.IO) {
        parser.parseAccountProfile(
            request(
                "/accounts/me",
                "GET",
                accessToken = session.accessToken,
                baseUrl = session.baseUrl
            )
        )
    }

    suspend fun updateAccountProfile(
        session: NativeAuthSessionSnapshot,
        displayName: String? = null,
        avatarMediaKey: String? = null,
        avatarUrl: String? = null
    ): NativeAccountProfile = withContext(Dispatchers.IO) {
        parser.parseAccountProfile(
            request(
                "/accounts/me",
                "PUT",
                jsonObject(
                    "displayName" to displayName?.trim()?.takeIf(String::isNotEmpty)?.let(::jsonString),
                    "avatarMediaKey" to avatarMediaKey?.trim()?.takeIf(String::isNotEmpty)?.let(::jsonString),
                    "avatarUrl" to avatarUrl?.trim()?.takeIf(String::isNotEmpty)?.let(::jsonString)
                ),
                session.accessToken,
                session.baseUrl
            )
        )
    }

}
