/*
 * Builds a validated RuntimeConfig from constructor-supplied build values, which are plain strings
 * and flags. read() parses the backend profile and refuses debug-only settings in release-like
 * builds. It then lets the debug local override replace URLs and authority hosts, and trims every
 * string. The four backend origins are gathered into BackendOrigins and checked: all must be
 * non-blank, and in release-like builds each must use https or wss and avoid loopback and test
 * hosts. Any failed rule throws IllegalStateException, so read() returns either a complete config
 * or nothing.
 */
package com.pelvania.mobile.runtime

import java.net.URI
import java.util.Locale

/**
 * Every parameter has a default, so callers pass only what differs. Values are held raw and are
 * trimmed or checked only when read() runs.
 */
class RuntimeConfigProvider(
    private val backendEnvironmentProfile: String = "ecs_integration",
    private val releaseLikeBuild: Boolean = true,
    private val allowTestAccountConsents: Boolean = false,
    private val apiUrl: String = "https://api.app.example",
    private val platformAccountBaseUrl: String = "https://account.app.example",
    private val platformBffBaseUrl: String = "https://api.app.example",
    private val platformAppId: String = "pelvania-android",
    private val platformEnvironment: String = "staging",
    private val platformContractVersion: String = "0.8.13",
    private val wsUrl: String = "wss://203.0.113.10:18447/realtime",
    private val livekitUrl: String = "wss://203.0.113.10:18448",
    private val apiAuthorityHost: String = "api.app.example",
    private val platformBffAuthorityHost: String = "",
    private val platformAccountAuthorityHost: String = "account.app.example",
    private val wsAuthorityHost: String = "ws-staging.example.com",
    private val livekitAuthorityHost: String = "livekit-staging.example.com",
    private val ipDebugMode: Boolean = false,
    private val mediaStorageBucket: String = "pelvania-media",
    private val mediaStoragePublicReadEndpoint: String = "https://203.0.113.10:18446",
    private val mediaStoragePublicReadHostHeader: String = "minio:9000",
    private val mediaStorageForcePathStyle: Boolean = true,
    private val rtcIceUrls: String = "turn:203.0.113.10:23478?transport=udp,turn:203.0.113.10:23478?transport=tcp",
    private val rtcIceUsername: String = "pelvania",
    private val rtcIceCredential: String = "<turn-credential>",
    private val rtcForceRelay: Boolean = false,
    private val agentPetId: String = "",
    private val debugLocalBackendEnabled: Boolean = false,
    private val debugLocalAuthorityHost: String = "",
    private val debugLocalApiUrl: String = "",
    private val debugLocalAccountBaseUrl: String = "",
    private val debugLocalBffBaseUrl: String = "",
    private val debugLocalWsUrl: String = "",
    private val debugLocalLivekitUrl: String = "",
) {
    // Order matters here. The release guards run before any override is applied, and origins are
    // validated before the config is built, so a rejected setup never yields a partial config.
    fun read(): RuntimeConfig {
        // A blank profile string, including one of only whitespace, falls back to
        // "ecs_integration" before parsing.
        val profile = BackendEnvironmentProfile.parse(backendEnvironmentProfile.ifBlank {
            "ecs_integration"
        })
        // Both guards throw IllegalStateException through check: a release-like build may use
        // neither the local_hybrid profile nor the local backend override.
        check(!(releaseLikeBuild && profile == BackendEnvironmentProfile.LOCAL_HYBRID)) {
            "local_hybrid is debug-only"
        }
        check(!(releaseLikeBuild && debugLocalBackendEnabled)) {
            "debug local backend override is debug-only"
        }
        // Each URL keeps its public value unless the override is enabled and the local value is
        // non-blank. Local values are trimmed below like public ones.
        val resolvedApiUrl = selectDebugLocalValue(apiUrl, debugLocalApiUrl)
        val resolvedAccountBaseUrl = selectDebugLocalValue(platformAccountBaseUrl, debugLocalAccountBaseUrl)
        val resolvedBffBaseUrl = selectDebugLocalValue(platformBffBaseUrl, debugLocalBffBaseUrl)
        val resolvedWsUrl = selectDebugLocalValue(wsUrl, debugLocalWsUrl)
        val resolvedLivekitUrl = selectDebugLocalValue(livekitUrl, debugLocalLivekitUrl)
        // With the override on, this single host replaces all five authority hosts. If it is
        // blank, each host falls back to its own configured value.
        val debugAuthority = if (debugLocalBackendEnabled) {
            normalizeApiAuthorityHost(debugLocalAuthorityHost)
        } else {
            ""
        }
        val resolvedApiAuthorityHost = debugAuthority.ifBlank { normalizeApiAuthorityHost(apiAuthorityHost) }
        val resolvedPlatformBffAuthorityHost = debugAuthority.ifBlank { normalizeApiAuthorityHost(platformBffAuthorityHost) }
        val resolvedPlatformAccountAuthorityHost =
            debugAuthority.ifBlank { normalizeApiAuthorityHost(platformAccountAuthorityHost) }
        // The realtime and LiveKit hosts are trimmed directly rather than through
        // normalizeApiAuthorityHost, which, as shown, also only trims.
        val resolvedWsAuthorityHost = debugAuthority.ifBlank { wsAuthorityHost.trim() }
        val resolvedLivekitAuthorityHost = debugAuthority.ifBlank { livekitAuthorityHost.trim() }
        // The LiveKit URL is not part of BackendOrigins, so validateOrigins never checks it.
        val origins = BackendOrigins(
            accountOrigin = resolvedAccountBaseUrl.trim(),
            mobileBffOrigin = resolvedBffBaseUrl.trim(),
            pelvaniaApiOrigin = resolvedApiUrl.trim(),
            aiRealtimeOrigin = resolvedWsUrl.trim(),
        )
        validateOrigins(profile = profile, origins = origins)
        return RuntimeConfig(
            apiUrl = origins.pelvaniaApiOrigin,
            platformAccountBaseUrl = origins.accountOrigin,
            platformBffBaseUrl = origins.mobileBffOrigin,
            platformAppId = platformAppId.trim(),
            platformEnvironment = platformEnvironment.trim(),
            platformContractVersion = platformContractVersion.trim(),
            wsUrl = resolvedWsUrl.trim(),
            livekitUrl = resolvedLivekitUrl.trim(),
            backendEnvironmentProfile = profile,
            backendOrigins = origins,
            ipDebugMode = ipDebugMode,
            apiAuthorityHost = resolvedApiAuthorityHost,
            platformBffAuthorityHost = resolvedPlatformBffAuthorityHost,
            platformAccountAuthorityHost = resolvedPlatformAccountAuthorityHost,
            wsAuthorityHost = resolvedWsAuthorityHost,
            livekitAuthorityHost = resolvedLivekitAuthorityHost,
            mediaStorageBucket = mediaStorageBucket.trim(),
            mediaStoragePublicReadEndpoint = mediaStoragePublicReadEndpoint.trim(),
            mediaStoragePublicReadHostHeader = mediaStoragePublicReadHostHeader.trim(),
            mediaStorageForcePathStyle = mediaStorageForcePathStyle,
            rtcIceUrls = rtcIceUrls.trim(),
            rtcIceUsername = rtcIceUsername.trim(),
            rtcIceCredential = rtcIceCredential.trim(),
            rtcForceRelay = rtcForceRelay,
            agentPetId = agentPetId.trim(),
        )
    }

    // Example: with the override enabled and debugLocalWsUrl set to "  ", the result is wsUrl.
    // With the override disabled, the result is wsUrl whatever the local value is.
    private fun selectDebugLocalValue(publicValue: String, localValue: String): String =
        if (debugLocalBackendEnabled && localValue.isNotBlank()) localValue else publicValue

    private fun validateOrigins(
        profile: BackendEnvironmentProfile,
        origins: BackendOrigins,
    ) {
        check(origins.accountOrigin.isNotBlank()) { "accountOrigin is required" }
        check(origins.mobileBffOrigin.isNotBlank()) { "mobileBffOrigin is required" }
        check(origins.pelvaniaApiOrigin.isNotBlank()) { "pelvaniaApiOrigin is required" }
        check(origins.aiRealtimeOrigin.isNotBlank()) { "aiRealtimeOrigin is required" }
        // Debug builds stop after the blank checks. Only release-like builds reach the
        // test-consent ban and the URL scheme and host rules.
        if (!releaseLikeBuild) return
        check(!allowTestAccountConsents) {
            "${profile.wireValue} release cannot allow test Account consent/captcha adapters"
        }
        requireReleaseLikeUrl(profile, "accountOrigin", origins.accountOrigin, setOf("https"))
        requireReleaseLikeUrl(profile, "mobileBffOrigin", origins.mobileBffOrigin, setOf("https"))
        requireReleaseLikeUrl(profile, "pelvaniaApiOrigin", origins.pelvaniaApiOrigin, setOf("https"))
        requireReleaseLikeUrl(profile, "aiRealtimeOrigin", origins.aiRealtimeOrigin, setOf("wss"))
    }

    private fun requireReleaseLikeUrl(
        profile: BackendEnvironmentProfile,
        fieldName: String,
        value: String,
        allowedSchemes: Set<String>,
    ) {
        // URI.create throws IllegalArgumentException on bad syntax. Rethrowing it as
        // IllegalStateException keeps every rule failure the same type as the check calls.
        val uri = try {
            URI.create(value)
        } catch (e: IllegalArgumentException) {
            throw IllegalStateException("${profile.wireValue} $fieldName is invalid")
        }
        // A URI without a scheme gives null, which maps to "" and is in no allowed set.
        // Locale.ROOT keeps lowercasing independent of the device locale, so "HTTPS" still matches
        // "https".
        val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
        check(scheme in allowedSchemes) {
            "${profile.wireValue} $fieldName must use ${allowedSchemes.joinToString(" or ")}"
        }
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        // IPv6 loopback is listed both bare and bracketed because java.net.URI returns IPv6
        // literal hosts in brackets.
        check(host !in setOf("localhost", "127.0.0.1", "::1", "[::1]")) {
            "${profile.wireValue} $fieldName must not use loopback"
        }
        // Suffix match: hosts such as "api.example.test" or "x.test.invalid" are rejected.
        check(!host.endsWith(".example.test") && !host.endsWith(".test.invalid")) {
            "${profile.wireValue} $fieldName must not use test host"
        }
    }
}
