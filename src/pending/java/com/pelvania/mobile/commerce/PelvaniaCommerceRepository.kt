package com.pelvania.mobile.commerce

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAuthSessionExpiredException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.hasSameSessionCredentials
import com.pelvania.mobile.auth.matchesSessionIdentity
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformSdkException
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PelvaniaCommerceRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val sessionInvalidated: ((String) -> Unit)? = null,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException("PelvaniaCommerceRepository missing dependency for refreshSession")
    },
    private val gatewayFactory: (NativeAuthSessionSnapshot) -> PelvaniaCommerceGateway,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun refreshOverview(countryRegion: String = "CN"): PelvaniaCommerceOverview {
        return withContext(Dispatchers.IO) {
            withPlatformSdkSessionRefreshRetry(
                missingSessionMessage = "Sign in before loading Pelvania commerce.",
            ) { session ->
                PelvaniaCommerceFreshnessManager(
                    cache = object : PelvaniaCommerceCache {
                        override suspend fun load(
                            session: NativeAuthSessionSnapshot,
                            countryRegion: String,
                        ): CachedCommerceSnapshot? {
                            return null
                        }

                        override suspend fun save(
                            session: NativeAuthSessionSnapshot,
                            countryRegion: String,
                            overview: PelvaniaCommerceOverview,
                            lastValidatedAtEpochMs: Long,
                            commerceRevision: String,
                            locallyVerifiedTransactionIds: Set<String>,
                        ) = Unit
                    },
                    gateway = gatewayFactory(session),
                    clock = clock,
                ).load(
                    session = session,
                    countryRegion = countryRegion,
                    forceRemoteRefresh = true,
                ).overview
            }
        }
    }

    suspend fun refreshWallet(): PelvaniaCommerceWalletSnapshot {
        return withContext(Dispatchers.IO) {
            withPlatformSdkSessionRefreshRetry(
                missingSessionMessage = "Sign in before loading Pelvania wallet.",
            ) { session ->
                gatewayFactory(session).fetchWalletSnapshot()
            }
        }
    }

    suspend fun refreshOrder(orderId: String): PelvaniaCommerceOrderSnapshot {
        return withContext(Dispatchers.IO) {
            withPlatformSdkSessionRefreshRetry(
                missingSessionMessage = "Sign in before loading Pelvania orders.",
            ) { session ->
                gatewayFactory(session).fetchOrderSnapshot(orderId)
            }
        }
    }

    suspend fun cancelSubscription(
        reason: String = "user_requested",
    ): PelvaniaCommerceSubscriptionSnapshot {
        return withContext(Dispatchers.IO) {
            withPlatformSdkSessionRefreshRetry(
                missingSessionMessage = "Sign in before updating Pelvania membership.",
            ) { session ->
                gatewayFactory(session).cancelSubscription(reason)
            }
        }
    }

    suspend fun refreshWalletHistory(
        historyType: String,
        pageSize: Int = 20,
        pageToken: String? = null,
    ): PelvaniaCommerceWalletHistoryPageSnapshot {
        return withContext(Dispatchers.IO) {
            withPlatformSdkSessionRefreshRetry(
                missingSessionMessage = "Sign in before loading Pelvania wallet history.",
            ) { session ->
                val gateway = gatewayFactory(session)
                // Only the four listed history types are accepted. Any other value throws
                // IllegalArgumentException, which is not retried.
                when (historyType) {
                    PelvaniaCommerceWalletHistoryTypes.ALL -> gateway.fetchWalletAllTransactionsPage(
                        pageSize = pageSize,
                        pageToken = pageToken,
                    )
                    PelvaniaCommerceWalletHistoryTypes.TOPUP_HISTORY -> gateway.fetchWalletTopupHistoryPage(
                        pageSize = pageSize,
                        pageToken = pageToken,
                    )
                    PelvaniaCommerceWalletHistoryTypes.REFUND_HISTORY -> gateway.fetchWalletRefundHistoryPage(
                        pageSize = pageSize,
                        pageToken = pageToken,
                    )
                    PelvaniaCommerceWalletHistoryTypes.REBATE_HISTORY -> gateway.fetchWalletRebateHistoryPage(
                        pageSize = pageSize,
                        pageToken = pageToken,
                    )
                    else -> throw IllegalArgumentException(
                        "Unsupported Pelvania wallet history type: $historyType",
                    )
                }
            }
        }
    }

    suspend fun prepareMembershipPurchase(
        skuId: String,
        channel: String = "wechat",
    ): PelvaniaCommercePaymentPreparationSnapshot {
        return withContext(Dispatchers.IO) {
            withPlatformSdkSessionRefreshRetry(
                missingSessionMessage = "Sign in before starting a Pelvania membership purchase.",
            ) { session ->
                val paymentRequest = gatewayFactory(session).prepareMembershipPurchase(
                    freshnessTtlSeconds = null,
                    acceptsNegativeWallet = null,
                    rebateAmountMinor = null,
                    budgetLimitMinor = null,
                    channel = channel,
                    allocationPolicy = null,
                    projectId = null,
                    autoRenewEnabled = null,
                    allowWalletTopUpToCoverShortfall = null,
                    allowAutomaticCouponSelection = null,
                    subscriptionSkuId = skuId,
                )
                // The invocation is built from the same request the gateway returned, so both
                // describe one payment.
                PelvaniaCommercePaymentPreparationSnapshot(
                    paymentRequest = paymentRequest,
                    paymentInvocation = PelvaniaCommercePaymentInvocation.prepare(paymentRequest),
                )
            }
        }
    }

    // Runs operation with the stored session and retries it at most once, and only when the
    // platform SDK reports HTTP 401. Any other exception, or a second failure on the retry,
    // reaches the caller unchanged.
    private suspend fun <T> withPlatformSdkSessionRefreshRetry(
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T {
        // With no stored session the call fails before any gateway is built or called.
        val session = currentSessionReader() ?: throw IllegalStateException(missingSessionMessage)
        return try {
            operation(session)
        } catch (error: PlatformSdkException) {
            if (error.statusCode() != 401) {
                throw error
            }
            // On 401, reuse a session for the same identity that was already refreshed elsewhere;
            // otherwise refresh it and invalidate the session if that fails.
            val current = currentSessionReader()?.takeIf { it.matchesSessionIdentity(session) }
            // Same identity but different credentials means the refresh has already happened, so
            // the request is retried with them and no second refresh is issued.
            if (current != null && !current.hasSameSessionCredentials(session)) {
                return operation(current)
            }
            val refreshed = runCatching {
                // current is either null or holds the same credentials as session, so the refresh
                // starts from the stored copy when there is one.
                refreshSessionCall(current ?: session)
            }.getOrElse { cause ->
                sessionInvalidated?.invoke(missingSessionMessage)
                throw NativeAuthSessionExpiredException(missingSessionMessage, cause)
            }
            // The refreshed session is saved before the retry, so concurrent and later callers
            // find it at the re-read above.
            sessionSaver(refreshed)
            operation(refreshed)
        }
    }

    companion object {
        fun fromContext(
            context: Context,
            runtimeConfigProvider: () -> RuntimeConfig = { RuntimeConfig.current() },
            endpointIdStore: EndpointIdStore,
            refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
            attestationProvider: PlatformAppAttestationProvider = PlatformAppAttestationProvider.NONE,
            installationIdProvider: (() -> String)? = null,
            debugCaPem: ByteArray? = null,
        ): PelvaniaCommerceRepository {
            val applicationContext = context.applicationContext
            val installationIdStore = InstallationIdStore.fromContext(applicationContext)
            // The installation id is only read or created when a gateway first asks for it.
            val resolvedInstallationIdProvider = installationIdProvider ?: { installationIdStore.getOrCreate() }
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(applicationContext))
            return PelvaniaCommerceRepository(
                currentSessionReader = { sessionStore.load() },
                sessionSaver = { sessionStore.save(it) },
                sessionInvalidated = { _ -> sessionStore.clear() },
                refreshSessionCall = refreshSessionCall,
                gatewayFactory = { session ->
                    PlatformPelvaniaCommerceGateway(
                        session = session,
                        runtimeConfig = runtimeConfigProvider(),
                        endpointIdStore = endpointIdStore,
                        installationIdProvider = resolvedInstallationIdProvider,
                        attestationProvider = attestationProvider,
                        debugCaPem = debugCaPem ?: loadBundledDebugCaPem(applicationContext),
                    )
                },
            )
        }

        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                // A missing asset yields null. Other I/O errors propagate to the caller.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}
