/*
 * Wires the platform analytics SDK into the app. createRuntime builds one platform config, one
 * credential provider and one policy provider, which starts as session-pending. It shares them
 * across the analytics client, the per-session account consent client and the session transport,
 * then packages the result as a MobileAnalyticsRuntime. The other public helpers push session and
 * consent state onto an existing client, and turn account-level or local consent records into a
 * MobileAnalyticsConsent. Both the BFF and account base URLs must be non-blank, or building fails
 * with IllegalStateException from check.
 */
package com.pelvania.mobile.analytics

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.analytics.AnalyticsClient
import com.platform.sdk.analytics.AnalyticsConfig
import com.platform.sdk.analytics.AnalyticsPolicyProvider
import com.platform.sdk.analytics.AnalyticsRuntimePolicy
import com.platform.sdk.analytics.MutableAnalyticsCredentialProvider
import com.platform.sdk.analytics.MutableAnalyticsPolicyProvider
import com.platform.sdk.analytics.PlatformAnalyticsSessionTransport
import com.platform.sdk.analytics.PlatformAnalyticsTransport
import com.platform.sdk.analytics.ProtectedFileAnalyticsQueueStore
import com.platform.sdk.analytics.ProtectedFileAnonymousIdStore
import com.platform.sdk.consent.AccountConsentClient
import com.platform.sdk.consent.AccountConsentCurrent
import com.platform.sdk.consent.ConsentSnapshot
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformSdkConfig
import java.net.URI
import java.util.UUID

object MobileAnalyticsIntegration {
    private const val APP_ID = "pelvania-android"
    /**
     * Appended to the BFF base after its trailing slashes are trimmed, so the joined endpoint has
     * exactly one slash at the seam.
     */
    private const val BATCH_PATH = "/mobile/v1/analytics/events/batch"

    /**
     * The default providers are fresh instances no one else holds. createRuntime passes its own
     * shared ones so that later credential or policy updates reach this config.
     */
    fun createConfig(
        runtimeConfig: RuntimeConfig,
        appVersion: String = "0.1.0",
        credentialProvider: MutableAnalyticsCredentialProvider = MutableAnalyticsCredentialProvider(),
        policyProvider: AnalyticsPolicyProvider =
            MutableAnalyticsPolicyProvider(AnalyticsRuntimePolicy.sessionPending()),
        attestationProvider: PlatformAppAttestationProvider,
    ): AnalyticsConfig =
        AnalyticsConfig.builder()
            .appId(APP_ID)
            .appVersion(appVersion)
            .productId("pelvania")
            .clientId("pelvania-android")
            .endpointUrl(URI.create(platformBffBaseUrl(runtimeConfig) + BATCH_PATH))
            .platform("android")
            .credentialProvider(credentialProvider)
            .policyProvider(policyProvider)
            .appAttestationProvider(attestationProvider)
            .build()

    fun createRuntime(
        context: Context,
        runtimeConfig: RuntimeConfig,
        appVersion: String,
        httpClient: PlatformHttpClient,
        accountHttpClient: PlatformHttpClient = httpClient,
        attestationProvider: PlatformAppAttestationProvider?,
    ): MobileAnalyticsRuntime {
        // Without a real attestation provider, requests carry no attestation.
        val securePrimitiveProvider =
            attestationProvider ?: PlatformAppAttestationProvider { null }
        // The queue store and the installation-id store below share this one protector.
        val protector = AndroidKeyStoreAnalyticsPayloadProtector("pelvania_mobile_analytics_v1")
        // noBackupFilesDir keeps the queued events and the stored id out of Android auto backup.
        val analyticsFilesDir = java.io.File(context.noBackupFilesDir, "platform-analytics")
        val credentialProvider = MutableAnalyticsCredentialProvider()
        val policyProvider = MutableAnalyticsPolicyProvider(AnalyticsRuntimePolicy.sessionPending())
        val platformConfig = createPlatformConfig(context, runtimeConfig)
        // Builds a new consent client per call, and its token lambda reads the accessToken of the
        // snapshot it was given, so each lookup uses that session's token.
        val accountConsentClient: (NativeAuthSessionSnapshot) -> AccountConsentClient = { session ->
            AccountConsentClient(
                platformConfig,
                accountHttpClient,
                { session.accessToken },
                securePrimitiveProvider,
            )
        }
        val analytics = AnalyticsClient(
            createConfig(runtimeConfig, appVersion, credentialProvider, policyProvider, securePrimitiveProvider),
            ProtectedFileAnalyticsQueueStore(java.io.File(analyticsFilesDir, "events.queue"), protector, 5000),
            ProtectedFileAnonymousIdStore(java.io.File(analyticsFilesDir, "installation.id"), protector),
            PlatformAnalyticsTransport(platformConfig, httpClient),
        )
        // Uses httpClient, not accountHttpClient, like the analytics transport above.
        val sessionTransport = PlatformAnalyticsSessionTransport(platformConfig, httpClient)

        // thenApply with an empty block discards the session-open result, leaving a future that
        // only signals completion. attestationConfigured checks the caller's nullable argument,
        // not the null-returning fallback.
        return MobileAnalyticsRuntime(
            client = analytics,
            consentSource = MobileAnalyticsConsentSource { session ->
                resolveAccountAnalyticsConsent(
                    accountConsentClient(session).current(),
                    session,
                )
            },
            sessionOpener = { session ->
                analytics.openSessionAsync(sessionTransport, session.accessToken).thenApply { }
            },
            attestationConfigured = attestationProvider != null,
        )
    }

    /**
     * A null session passes null, clearing the endpoint id.
     */
    fun applySession(analytics: AnalyticsClient, session: NativeAuthSessionSnapshot?) {
        analytics.setEndpointId(session?.endpointId)
    }

    /**
     * Only the three flags reach the client; policyVersion is not applied here.
     */
    fun applyConsent(analytics: AnalyticsClient, consent: MobileAnalyticsConsent) {
        analytics.setAnalyticsConsent(consent.analyticsGranted)
        analytics.setPersonalizationConsent(consent.personalizationGranted)
        analytics.setCrashConsent(consent.crashGranted)
    }

    fun bindLoginSession(analytics: AnalyticsClient, session: NativeAuthSessionSnapshot) {
        // Binds the account with an empty attribute map.
        analytics.bindAccountSession(session.endpointId, emptyMap())
    }

    fun resolveAccountAnalyticsConsent(
        current: List<AccountConsentCurrent>,
        session: NativeAuthSessionSnapshot,
    ): MobileAnalyticsConsent {
        // singleOrNull yields null for zero matches and also for duplicate matches, so either case
        // ends in deniedByDefault below.
        val analytics = current
            .filter {
                it.accountId() == session.accountId &&
                    it.productId() == "pelvania" &&
                    it.scope() == ANALYTICS_SCOPE &&
                    it.consentCode() == ANALYTICS_CONSENT_CODE
            }
            .singleOrNull()
        return when {
            // A granted record with a non-blank revokedAt skips this branch and lands in the
            // revoked branch instead.
            analytics?.isGranted() == true && analytics.revokedAt().isBlank() ->
                MobileAnalyticsConsent(
                    analyticsGranted = true,
                    policyVersion = analytics.policyVersion(),
                )
            // With no matching record, decision is null and revokedAt() gives null, which
            // isNullOrBlank treats as blank, so neither test holds.
            analytics?.decision() == "revoked" || !analytics?.revokedAt().isNullOrBlank() ->
                MobileAnalyticsConsent.REVOKED
            else -> MobileAnalyticsConsent.deniedByDefault()
        }
    }

    /**
     * Copies all four fields straight from the local snapshot with no filtering by account or
     * product.
     */
    fun fromLocalConsent(snapshot: ConsentSnapshot): MobileAnalyticsConsent = MobileAnalyticsConsent(
        analyticsGranted = snapshot.analyticsGranted(),
        personalizationGranted = snapshot.personalizationGranted(),
        crashGranted = snapshot.crashGranted(),
        policyVersion = snapshot.policyVersion(),
    )

    private fun createPlatformConfig(context: Context, runtimeConfig: RuntimeConfig): PlatformSdkConfig {
        // Trimmed once, and trailing slashes are stripped before each use, so a base ending in "/"
        // yields the same account and issuer URLs.
        val keycloakBaseUrl = runtimeConfig.platformAccountBaseUrl.trim()
        check(keycloakBaseUrl.isNotEmpty()) { "platformAccountBaseUrl is required for Platform SDK" }
        return PlatformSdkConfig.builder()
            .productId("pelvania")
            .clientId("pelvania-android")
            .appId(APP_ID)
            .installationId(readOrCreateInstallationId(context))
            .bffBaseUrl(URI.create(platformBffBaseUrl(runtimeConfig)))
            .accountBaseUrl(URI.create(keycloakBaseUrl.trimEnd('/')))
            .issuerUrl(URI.create("${keycloakBaseUrl.trimEnd('/')}/auth/realms/account-platform"))
            .realtimeBaseUrl(URI.create(runtimeConfig.wsUrl.trimEnd('/')))
            .contractVersion(runtimeConfig.platformContractVersion.ifBlank { "0.1.0" })
            .build()
    }

    private fun platformBffBaseUrl(runtimeConfig: RuntimeConfig): String {
        val baseUrl = runtimeConfig.platformBffBaseUrl.trim()
        check(baseUrl.isNotEmpty()) { "platformBffBaseUrl is required for Analytics" }
        return baseUrl.trimEnd('/')
    }

    /**
     * Returns the stored id when present and non-blank. Otherwise it generates a random UUID and
     * saves it with apply, which writes asynchronously, so the id stays stable across launches
     * once persisted.
     */
    private fun readOrCreateInstallationId(context: Context): String {
        val preferences = context.getSharedPreferences("pelvania_platform_sdk", Context.MODE_PRIVATE)
        val stored = preferences.getString("installation_id", null)
        if (!stored.isNullOrBlank()) return stored
        return UUID.randomUUID().toString().also {
            preferences.edit().putString("installation_id", it).apply()
        }
    }

    /**
     * Both constants must match exactly in resolveAccountAnalyticsConsent's filter.
     */
    private const val ANALYTICS_SCOPE = "analytics"
    private const val ANALYTICS_CONSENT_CODE = "product_analytics"
}
