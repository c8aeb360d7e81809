package com.pelvania.mobile.auth

import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformAppAttestationRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NativeAuthApiClient(
    private val endpointIdProvider: () -> String,
    private val parser: NativeAuthResponseParser,
    private val platformProfileHeadersProvider: () -> Map<String, String>,
    private val relationshipBffAuthorityHostProvider: () -> String?,
    private val appAttestationProvider: PlatformAppAttestationProvider,
) {
    suspend fun activateRelationshipBinding(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        idempotencyKey: String,
    ): NativeRelationshipBindingActivationResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipBindingActivationResponse(
            request(
                path = relationshipBffPath("/relationships/binding-setups/${encodePathSegment(setupId.trim())}:activate"),
                method = "POST",
                body = jsonObject(),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun cancelRelationshipBindingSetup(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        idempotencyKey: String,
    ): NativeRelationshipBindingSetupResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipBindingSetupResponse(
            request(
                path = relationshipBffPath("/relationships/binding-setups/${encodePathSegment(setupId.trim())}:cancel"),
                method = "POST",
                body = jsonObject(),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun getCurrentRelationshipCapabilities(
        session: NativeAuthSessionSnapshot,
    ): NativeRelationshipCapabilitySnapshot = withContext(Dispatchers.IO) {
        parser.parseRelationshipCapabilitySnapshot(
            request(
                path = relationshipBffPath("/relationships/current-capabilities"),
                method = "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    internal fun buildRelationshipBffRequestHeaders(
        method: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        require(isRelationshipBffPath(path)) { "Path is not a Pelvania relationship BFF path" }
        // The NONE provider is rejected up front, so attestation is never requested from it.
        check(appAttestationProvider != PlatformAppAttestationProvider.NONE) {
            "Pelvania app attestation provider is required"
        }
        // Trimming and upper-casing lets " get" pick the read scope. Any method other than GET,
        // HEAD included, gets the mutate scope.
        val normalizedMethod = method.trim().uppercase()
        require(normalizedMethod.isNotEmpty()) { "HTTP method is required" }
        // Reads and mutations are attested under different scopes.
        val scope = if (normalizedMethod == "GET") {
            "relationship.read"
        } else {
            "relationship.mutate"
        }
        // A null, empty or whitespace-only attestation fails here, before any headers are built;
        // the trimmed value is what gets sent.
        val attestation = appAttestationProvider.attestationFor(
            PlatformAppAttestationRequest(
                "pelvania",
                "pelvania-android",
                "pelvania-android",
                endpointIdProvider(),
                scope,
            ),
        )?.trim().orEmpty().ifEmpty {
            error("Pelvania app attestation is required")
        }
        // Caller headers override profile headers with the same name, and the attestation is put
        // last so neither source can replace it.
        return buildMap {
            putAll(platformProfileHeadersProvider())
            putAll(headers)
            put("X-Platform-App-Attestation", attestation)
        }
    }

    suspend fun getAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        // The path is checked before any request is made. These calls go to session.baseUrl,
        // unlike the relationship BFF calls.
        requireAppFacingAuthorizedPath(path)
        request(path, "GET", accessToken = session.accessToken, baseUrl = session.baseUrl, headers = headers)
    }

    suspend fun getAuthorizedBytes(
        session: NativeAuthSessionSnapshot,
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): ByteArray = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        requestBytes(path, "GET", accessToken = session.accessToken, baseUrl = session.baseUrl, headers = headers)
    }

    suspend fun postAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        request(path, "POST", body, session.accessToken, session.baseUrl, headers)
    }

    suspend fun patchAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        request(path, "PATCH", body, session.accessToken, session.baseUrl, headers)
    }

}
