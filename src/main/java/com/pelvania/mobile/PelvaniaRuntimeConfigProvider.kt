/*
 * Builds the app's RuntimeConfigProvider from BuildConfig constants, with an optional override
 * from a local backend origin read from a JVM system property. When that property is non-blank,
 * its origin replaces the media read endpoint and every debug-local URL, turns the debug local
 * backend on, empties the ICE URL list and makes the build count as not release-like even in a
 * non-debug build. Otherwise every field is copied straight from BuildConfig.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfigProvider
import java.net.URI

/**
 * JVM system property naming one backend origin on this machine, e.g. "https://127.0.0.1:8443".
 * When set, every backend URL (API, Account, BFF, realtime, LiveKit, media reads) points at it
 * through the provider's debug local backend override, and no TURN relay is configured.
 */
internal const val PELVANIA_LOCAL_BACKEND_PROPERTY = "pelvania.localBackend"

/**
 * The app's runtime configuration, built from BuildConfig.
 */
internal fun pelvaniaRuntimeConfigProvider(): RuntimeConfigProvider {
    val local = System.getProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)?.trim()?.removeSuffix("/").orEmpty()
    // A value made only of whitespace trims to empty, so it counts as unset.
    val onThisMachine = local.isNotEmpty()
    // https becomes wss and http becomes ws.
    val localSocket = local.replaceFirst("http", "ws")
    return RuntimeConfigProvider(
        backendEnvironmentProfile = BuildConfig.PELVANIA_BACKEND_ENVIRONMENT_PROFILE,
        releaseLikeBuild = !BuildConfig.DEBUG && !onThisMachine,
        allowTestAccountConsents = BuildConfig.PELVANIA_ALLOW_TEST_ACCOUNT_CONSENTS,
        apiUrl = BuildConfig.PELVANIA_PUBLIC_API_URL,
        platformAccountBaseUrl = BuildConfig.PELVANIA_PLATFORM_ACCOUNT_BASE_URL,
        platformBffBaseUrl = BuildConfig.PELVANIA_PLATFORM_BFF_BASE_URL,
        platformAppId = BuildConfig.PELVANIA_PLATFORM_APP_ID,
        platformEnvironment = BuildConfig.PELVANIA_PLATFORM_ENVIRONMENT,
        platformContractVersion = BuildConfig.PELVANIA_PLATFORM_CONTRACT_VERSION,
        wsUrl = BuildConfig.PELVANIA_PUBLIC_WS_URL,
        livekitUrl = BuildConfig.PELVANIA_PUBLIC_LIVEKIT_URL,
        apiAuthorityHost = BuildConfig.PELVANIA_PUBLIC_API_AUTHORITY_HOST,
        platformBffAuthorityHost = BuildConfig.PELVANIA_PLATFORM_BFF_AUTHORITY_HOST,
        platformAccountAuthorityHost = BuildConfig.PELVANIA_PLATFORM_ACCOUNT_AUTHORITY_HOST,
        wsAuthorityHost = BuildConfig.PELVANIA_PUBLIC_WS_AUTHORITY_HOST,
        livekitAuthorityHost = BuildConfig.PELVANIA_PUBLIC_LIVEKIT_AUTHORITY_HOST,
        ipDebugMode = BuildConfig.PELVANIA_IP_DEBUG_MODE,
        mediaStorageBucket = BuildConfig.PELVANIA_MEDIA_STORAGE_BUCKET,
        mediaStoragePublicReadEndpoint =
            if (onThisMachine) local else BuildConfig.PELVANIA_MEDIA_STORAGE_PUBLIC_READ_ENDPOINT,
        mediaStoragePublicReadHostHeader = BuildConfig.PELVANIA_MEDIA_STORAGE_PUBLIC_READ_HOST_HEADER,
        mediaStorageForcePathStyle = BuildConfig.PELVANIA_MEDIA_STORAGE_FORCE_PATH_STYLE,
        rtcIceUrls = if (onThisMachine) "" else BuildConfig.PELVANIA_RTC_ICE_URLS,
        rtcIceUsername = BuildConfig.PELVANIA_RTC_ICE_USERNAME,
        rtcIceCredential = BuildConfig.PELVANIA_RTC_ICE_CREDENTIAL,
        rtcForceRelay = BuildConfig.PELVANIA_RTC_FORCE_RELAY,
        agentPetId = BuildConfig.PELVANIA_AGENT_PET_ID,
        debugLocalBackendEnabled = BuildConfig.PELVANIA_DEBUG_LOCAL_BACKEND_ENABLED || onThisMachine,
        debugLocalAuthorityHost =
            if (onThisMachine) URI.create(local).host.orEmpty() else BuildConfig.PELVANIA_DEBUG_LOCAL_AUTHORITY_HOST,
        debugLocalApiUrl = if (onThisMachine) local else BuildConfig.PELVANIA_DEBUG_LOCAL_API_URL,
        debugLocalAccountBaseUrl = if (onThisMachine) local else BuildConfig.PELVANIA_DEBUG_LOCAL_ACCOUNT_BASE_URL,
        debugLocalBffBaseUrl = if (onThisMachine) local else BuildConfig.PELVANIA_DEBUG_LOCAL_BFF_BASE_URL,
        debugLocalWsUrl = if (onThisMachine) "$localSocket/realtime" else BuildConfig.PELVANIA_DEBUG_LOCAL_WS_URL,
        debugLocalLivekitUrl = if (onThisMachine) localSocket else BuildConfig.PELVANIA_DEBUG_LOCAL_LIVEKIT_URL,
    )
}
