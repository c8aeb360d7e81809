/*
 * Loads and changes commerce data for the stored native auth session: the overview, wallet, order
 * status, subscription cancellation and membership purchase. The public calls pass a gateway call
 * to withPlatformSdkSessionRefreshRetry. It reads the stored session, runs the call on the IO
 * dispatcher and, on HTTP 401, either reuses newer stored credentials or refreshes the session
 * once before retrying. Gateway results are checked against the fixed product id, credit pool code
 * and the requested SKU, channel, order id or page shape. Top-level helpers normalize caller
 * input, map platform SDK CommerceModels into snapshot types and strictly parse a raw wallet JSON
 * body, turning any parse failure into a 502 platform error.
 */
package com.pelvania.mobile.commerce

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAuthSessionExpiredException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.hasSameSessionCredentials
import com.pelvania.mobile.auth.matchesSessionIdentity
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.commerce.CommerceModels
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformSdkException
import java.io.FileNotFoundException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * All collaborators are injected as functions. With the defaults, currentSessionReader returns
 * null, so every guarded call fails with IllegalStateException before any network work.
 * refreshSessionCall throws by default, which the retry path wraps in
 * NativeAuthSessionExpiredException. gatewayFactory is called once per attempt with that attempt's
 * session, so a retry after a refresh talks to a gateway built from the new credentials.
 */
class PelvaniaCommerceRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val sessionInvalidated: ((String) -> Unit)? = null,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException("PelvaniaCommerceRepository missing dependency for refreshSession")
    },
    internal val gatewayFactory: (NativeAuthSessionSnapshot) -> PelvaniaCommerceGateway,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val idempotencyKeyStemProvider: () -> String = { "pelvania-commerce-${UUID.randomUUID()}" },
) {
    // countryRegion is passed to the block from refreshOverviewSession; that block is built once
    // and then reused if the call is retried after a 401.
    suspend fun refreshOverview(countryRegion: String = "CN"): PelvaniaCommerceOverview {
        return withPlatformSdkSessionRefreshRetry(
            unauthenticatedMessage = "Sign in before loading Pelvania commerce.",
            block = refreshOverviewSession(countryRegion),
        )
    }

    // The block is built once by refreshWalletSession and is rerun with the refreshed session if
    // the first attempt gets a 401.
    suspend fun refreshWallet(): PelvaniaCommerceWalletSnapshot {
        return withPlatformSdkSessionRefreshRetry(
            unauthenticatedMessage = "Sign in before loading Pelvania wallet.",
            block = refreshWalletSession(),
        )
    }

    // Returns a block rather than running it, so a caller can pass it to
    // withPlatformSdkSessionRefreshRetry. The returned order must carry the same id that was
    // requested, or validation throws IllegalArgumentException.
    internal fun refreshOrderSession(orderId: String): suspend (NativeAuthSessionSnapshot) -> PelvaniaCommerceOrderSnapshot =
        { snapshot -> gatewayFactory(snapshot).order(orderId).validated(orderId) }

    suspend fun cancelSubscription(
        reason: String = "user_requested",
    ): PelvaniaCommerceSubscriptionSnapshot {
        // The stem is drawn before the retry wrapper, so a retry after a 401 sends the same
        // cancellation key instead of a new one.
        val idempotencyKeyStem = idempotencyKeyStemProvider()
        return withPlatformSdkSessionRefreshRetry(
            unauthenticatedMessage = "Sign in before updating Pelvania membership.",
        ) { session ->
            gatewayFactory(session).cancelSubscription(reason, idempotencyKeyStem).validated()
        }
    }

    suspend fun prepareMembershipPurchase(
        skuId: String,
        channel: String = "wechat",
    ): PelvaniaCommercePaymentPreparationSnapshot {
        // Throws IllegalArgumentException for a malformed SKU before any session is read or
        // network call is made; only the format is checked here.
        val normalizedSkuId = normalizePelvaniaCommerceSkuId(skuId)
        // For example, " Alipay " becomes "alipay", and any channel other than wechat or alipay is
        // rejected here.
        val normalizedChannel = normalizePelvaniaCommercePaymentChannel(channel)
        // One stem per purchase attempt, so a retry after a refresh reuses the same keys.
        val idempotencyKeyStem = idempotencyKeyStemProvider()
        // The normalized SKU and channel are used both for the request and for checking the
        // response, so a server answer for another SKU or channel fails validation.
        return withPlatformSdkSessionRefreshRetry(
            unauthenticatedMessage = "Sign in before starting a Pelvania membership purchase.",
        ) { session ->
            gatewayFactory(session)
                .prepareMembershipPurchase(normalizedSkuId, normalizedChannel, idempotencyKeyStem)
                .validated(normalizedSkuId, normalizedChannel)
        }
    }

    // Adds the sync time only after the catalog, subscription and wallet checks pass.
    internal fun validated(overview: PelvaniaCommerceOverview, syncedAtEpochMs: Long): PelvaniaCommerceOverview =
        overview.validated(syncedAtEpochMs)

    internal fun validated(wallet: PelvaniaCommerceWalletSnapshot): PelvaniaCommerceWalletSnapshot = wallet.validated()

    // pageSize arrives as Int and is widened to Long because the snapshot stores the page size as
    // Long.
    internal fun validated(
        page: PelvaniaCommerceWalletHistoryPageSnapshot,
        historyType: String,
        pageSize: Int,
    ): PelvaniaCommerceWalletHistoryPageSnapshot = page.validated(historyType, pageSize.toLong())

    // Runs block with the stored session and retries it at most once, and only when the
    // platform SDK reports HTTP 401. Any other exception, or a second failure on the retry,
    // reaches the caller unchanged.
    internal suspend fun <T> withPlatformSdkSessionRefreshRetry(
        unauthenticatedMessage: String,
        block: suspend (NativeAuthSessionSnapshot) -> T,
    ): T = withContext(Dispatchers.IO) {
        // With no stored session, the caller's message is thrown as IllegalStateException and
        // block never runs.
        val session = currentSessionReader() ?: throw IllegalStateException(unauthenticatedMessage)
        try {
            block(session)
        } catch (error: PlatformSdkException) {
            // Only a platform SDK error whose statusCode is 401 starts the recovery path. A 502
            // from a response that is not valid, or any other code, is rethrown unchanged.
            if (error.statusCode() != 401) {
                throw error
            }
            // On 401, reuse a session for the same identity that was already refreshed elsewhere;
            // otherwise refresh it and invalidate the session if that fails. If the user signed out
            // or another identity is stored, the call fails without touching the stored state.
            val current = currentSessionReader()?.takeIf { it.matchesSessionIdentity(session) }
                ?: throw NativeAuthSessionExpiredException(unauthenticatedMessage, error)
            // Same identity with different credentials means the session was already replaced
            // after this call read it. The call is retried once with the stored copy, and
            // refreshSessionCall is not run.
            if (!current.hasSameSessionCredentials(session)) {
                return@withContext block(current)
            }
            // Reached only when the stored session still has the credentials that just got 401.
            val refreshed = runCatching {
                // current holds the same credentials as session, so the refresh starts from the
                // stored copy.
                refreshSessionCall(current)
            }.getOrElse { cause ->
                if (currentSessionReader()?.matchesSessionIdentity(session) == true) {
                    // The invalidation hook runs only if the stored session still belongs to the
                    // same identity, so a sign-out or account switch made during the refresh is
                    // not cleared. In fromContext this hook clears the session store.
                    sessionInvalidated?.invoke(unauthenticatedMessage)
                }
                // The refresh failure becomes the cause, so callers see one exception type for any
                // failed recovery.
                throw NativeAuthSessionExpiredException(unauthenticatedMessage, cause)
            }
            // The identity is checked again after the refresh returns. If the user signed out or
            // switched during the refresh, the refreshed session is neither saved nor used, and
            // the original 401 becomes the cause.
            if (currentSessionReader()?.matchesSessionIdentity(session) != true) {
                throw NativeAuthSessionExpiredException(unauthenticatedMessage, error)
            }
            // Saved before the retry, so later callers pick up the new credentials even if this
            // retry fails.
            sessionSaver(refreshed)
            block(refreshed)
        }
    }

    companion object {
        /**
         * Wires the repository to the session mirror store, installation id store and app assets.
         * endpointIdStore is accepted but not read here.
         */
        fun fromContext(
            context: Context,
            runtimeConfigProvider: () -> RuntimeConfig = pelvaniaRuntimeConfigProvider()::read,
            @Suppress("UNUSED_PARAMETER") endpointIdStore: EndpointIdStore,
            refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
            attestationProvider: PlatformAppAttestationProvider = PlatformAppAttestationProvider.NONE,
            installationIdProvider: (() -> String)? = null,
            debugCaPem: ByteArray? = null,
        ): PelvaniaCommerceRepository {
            // The lambdas below keep only the application context, not the context that was passed
            // in.
            val applicationContext = context.applicationContext
            val installationIdStore = InstallationIdStore.fromContext(applicationContext)
            // A supplied installationIdProvider wins. Otherwise installationIdStore.ensure() is
            // called each time a gateway is built.
            val resolvedInstallationIdProvider = installationIdProvider ?: { installationIdStore.ensure() }
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(applicationContext))
            // The gateway factory reads the runtime config, installation id and debug CA on every
            // attempt, so a retry picks up changes to them as well as the refreshed access token.
            return PelvaniaCommerceRepository(
                currentSessionReader = { sessionStore.read() },
                sessionSaver = { sessionStore.save(it) },
                sessionInvalidated = { _ -> sessionStore.clear() },
                refreshSessionCall = refreshSessionCall,
                gatewayFactory = { session ->
                    SdkPelvaniaCommerceGateway(
                        runtimeConfig = runtimeConfigProvider(),
                        installationId = resolvedInstallationIdProvider(),
                        accessToken = session.accessToken,
                        attestationProvider = attestationProvider,
                        debugCaPem = debugCaPem ?: loadBundledDebugCaPem(applicationContext),
                    )
                },
            )
        }

        /**
         * Returns null only when the asset is missing. Other I/O failures still propagate to the
         * caller.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                // use closes the asset stream after all bytes are read, also when reading throws.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}


/**
 * Canonical SKU set. Overview validation requires every catalog product to be in it; the SKU
 * normalizer checks format only and does not consult it.
 */
internal val PELVANIA_COMMERCE_SKUS = setOf(
    "PELVANIA_STANDARD_MONTHLY_CONTINUOUS",
    "PELVANIA_STANDARD_MONTH_PASS",
    "PELVANIA_PRO_MONTHLY_CONTINUOUS",
    "PELVANIA_PRO_MONTH_PASS",
)

/**
 * Both values must match exactly in wallet, order, subscription, quote and catalog checks.
 */
private const val PELVANIA_PRODUCT_ID = "pelvania"
private const val PELVANIA_CREDIT_POOL_CODE = "pelvania_credits"

/**
 * Parses a wallet summary JSON body. Any malformed or unexpected content is reported as an
 * INVALID_COMMERCE_WALLET platform error.
 */
fun parsePelvaniaNativeWallet(body: String): PelvaniaCommerceWalletSnapshot =
    try {
        // Malformed JSON or a non-object root throws a runtime exception. The catch below turns it
        // into the 502 platform error.
        val root = Json.parseToJsonElement(body).jsonObject
        // Unknown keys pass unless their names look sensitive. For example, an extra "note" key is
        // ignored, but "account_id" fails the parse.
        root.requireNoUnknownSensitiveKeys(
            setOf(
                "product_id",
                "credit_pool_code",
                "daily_allowance",
                "low_balance_threshold_percent",
                "low_balance",
                "updated_at",
            ),
        )
        val productId = root.requiredString("product_id")
        val creditPoolCode = root.requiredString("credit_pool_code")
        // A wallet for any other product or credit pool is rejected even if the rest of the body
        // is well formed.
        require(productId == PELVANIA_PRODUCT_ID && creditPoolCode == PELVANIA_CREDIT_POOL_CODE) {
            "Pelvania wallet product binding mismatch"
        }
        val dailyAllowance = root.requiredObject("daily_allowance")
        // The same sensitive-key rule applies inside daily_allowance, with its own list of
        // expected keys.
        dailyAllowance.requireNoUnknownSensitiveKeys(
            setOf("allocated_credits", "available_credits", "reserved_credits", "resets_at"),
        )
        // Each credit count must be a JSON integer literal, not a quoted number or a decimal; see
        // requiredLong.
        val allocatedCredits = dailyAllowance.requiredLong("allocated_credits")
        val availableCredits = dailyAllowance.requiredLong("available_credits")
        val reservedCredits = dailyAllowance.requiredLong("reserved_credits")
        // resets_at may be an explicit JSON null; otherwise it must be a valid instant.
        if (dailyAllowance["resets_at"] != JsonNull) {
            // The key must be present. A missing key is not JsonNull and so falls through to
            // requiredString, which fails. A value that is not an ISO-8601 instant makes
            // Instant.parse throw, which is also wrapped below.
            Instant.parse(dailyAllowance.requiredString("resets_at"))
        }
        // Zero is accepted for every count; only negative values fail.
        require(allocatedCredits >= 0L && availableCredits >= 0L && reservedCredits >= 0L) {
            "Pelvania wallet credits must be non-negative"
        }
        val lowBalanceThresholdPercent = root.requiredLong("low_balance_threshold_percent")
        // For example, 20 passes, while 0 or 101 fails.
        require(lowBalanceThresholdPercent in 1L..100L) { "Pelvania wallet threshold is invalid" }
        // The field must be present and a JSON boolean, or the parse fails.
        root.requiredBoolean("low_balance")
        val updatedAt = root.requiredString("updated_at")
        // Checks only that the text is a valid instant. The snapshot keeps the original string.
        Instant.parse(updatedAt)
        // Membership fields are null because the wallet body has no membership data.
        PelvaniaCommerceWalletSnapshot(
            productId = productId,
            creditPoolCode = creditPoolCode,
            membershipTier = null,
            membershipEffectiveEnd = null,
            availableCredits = availableCredits,
            reservedCredits = reservedCredits,
            updatedAt = updatedAt,
        )
    } catch (error: RuntimeException) {
        // The 502 status keeps this failure out of the 401 refresh path. initCause keeps the
        // original exception for diagnosis.
        throw PlatformSdkException(
            502,
            "INVALID_COMMERCE_WALLET",
            "Pelvania wallet response is invalid",
            "",
            "",
        ).apply { initCause(error) }
    }

/** Rejects keys outside [expected] whose names suggest account, identity or money data. */
private fun JsonObject.requireNoUnknownSensitiveKeys(expected: Set<String>) {
    val sensitive = Regex(
        "(?i)(account|session|endpoint|installation|client|app|identity|product|credit|amount|credential|provider|token|secret|price|cost|balance|currency|money)",
    )
    // Expected keys are subtracted first, so names such as product_id or low_balance, which
    // contain sensitive words, are allowed only when listed. The match is a case-insensitive
    // substring, so "AppVersion" is rejected.
    require((keys - expected).none { key -> sensitive.containsMatchIn(key) }) {
        "Pelvania wallet contains an unknown sensitive field"
    }
}

/**
 * A missing key throws IllegalStateException; a value that is not an object throws from
 * jsonObject. Both are wrapped by the caller.
 */
private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name]?.jsonObject ?: error("Pelvania wallet $name is invalid")

/**
 * Rejects a missing key, JSON numbers or booleans, JSON null, and strings that are empty or only
 * whitespace.
 */
private fun JsonObject.requiredString(name: String): String =
    this[name]?.jsonPrimitive?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
        ?: error("Pelvania wallet $name is invalid")

/**
 * Accepts only unquoted literals with no leading zeros and no sign other than a minus. For
 * example, 42 and -7 pass, while "42", 042, +1 and 4.0 fail.
 */
private fun JsonObject.requiredLong(name: String): Long {
    val primitive = this[name]?.jsonPrimitive
    if (primitive != null && !primitive.isString && Regex("-?(0|[1-9][0-9]*)").matches(primitive.content)) {
        // A literal that passes the regex but does not fit in a Long, such as 9223372036854775808,
        // makes toLongOrNull return null and fails here.
        return primitive.content.toLongOrNull() ?: error("Pelvania wallet $name must be an integer")
    }
    throw IllegalArgumentException("Pelvania wallet $name must be an integer")
}

private fun JsonObject.requiredBoolean(name: String): Boolean =
    this[name]?.jsonPrimitive?.booleanOrNull ?: error("Pelvania wallet $name must be a boolean")

/**
 * This checks the format only, not membership in PELVANIA_COMMERCE_SKUS. The prefix makes the
 * effective minimum length 8. isUpperCase also accepts non-ASCII capital letters.
 */
internal fun normalizePelvaniaCommerceSkuId(skuId: String): String =
    skuId.trim().takeIf { candidate ->
        candidate.startsWith("PELVANIA_") &&
            candidate.length in 1..128 &&
            candidate.all { character -> character.isUpperCase() || character.isDigit() || character == '_' || character == '-' }
    } ?: throw IllegalArgumentException("Unsupported Pelvania commerce SKU")

/**
 * The result is always lowercase, which validation of the payment channel relies on.
 */
internal fun normalizePelvaniaCommercePaymentChannel(channel: String): String {
    val normalized = channel.trim().lowercase(Locale.ROOT)
    return when (normalized) {
        "wechat", "alipay" -> normalized
        else -> throw IllegalArgumentException("Unsupported Pelvania payment channel")
    }
}

/**
 * Only the two lowercase literals are returned, so " Recharge " normalizes to "recharge".
 */
internal fun normalizePelvaniaWalletHistoryType(historyType: String): String =
    when (historyType.trim().lowercase(Locale.ROOT)) {
        "consumption" -> "consumption"
        "recharge" -> "recharge"
        else -> throw IllegalArgumentException("Unsupported Pelvania wallet history type")
    }

/**
 * An empty product list passes the SKU check. Only catalog SKUs are compared with the canonical
 * set.
 */
private fun PelvaniaCommerceOverview.validated(syncedAtEpochMs: Long): PelvaniaCommerceOverview {
    require(products.all { product -> PELVANIA_COMMERCE_SKUS.contains(product.skuId) }) {
        "Pelvania commerce catalog includes non-canonical SKU"
    }
    require(subscription.productId == PELVANIA_PRODUCT_ID) { "Pelvania subscription product mismatch" }
    subscription.validated()
    wallet.validated()
    // Returns a copy with the sync time set, so the timestamp is stamped only on an overview that
    // passed validation.
    return copy(syncedAtEpochMs = syncedAtEpochMs)
}

/**
 * These checks apply to wallets already mapped from SDK models. parsePelvaniaNativeWallet enforces
 * its own, stricter rules on raw JSON.
 */
private fun PelvaniaCommerceWalletSnapshot.validated(): PelvaniaCommerceWalletSnapshot {
    require(productId == PELVANIA_PRODUCT_ID) { "Pelvania wallet product mismatch" }
    require(creditPoolCode == PELVANIA_CREDIT_POOL_CODE) { "Pelvania wallet credit pool mismatch" }
    require(availableCredits >= 0L) { "Pelvania wallet available credits must be non-negative" }
    require(reservedCredits >= 0L) { "Pelvania wallet reserved credits must be non-negative" }
    require(updatedAt.isNotBlank()) { "Pelvania wallet update timestamp is required" }
    return this
}

private fun PelvaniaCommerceOrderSnapshot.validated(expectedOrderId: String? = null): PelvaniaCommerceOrderSnapshot {
    require(productId == PELVANIA_PRODUCT_ID) { "Pelvania order product mismatch" }
    require(orderId.isNotBlank()) { "Pelvania order id is required" }
    // A null expectedOrderId skips the id match. The payment preparation check calls this without
    // an id, because its order id is not known ahead of time.
    require(expectedOrderId == null || orderId == expectedOrderId) { "Pelvania order id mismatch" }
    require(skuId.isNotBlank()) { "Pelvania order SKU is required" }
    require(status.isNotBlank()) { "Pelvania order status is required" }
    return this
}

private fun PelvaniaCommerceSubscriptionSnapshot.validated(): PelvaniaCommerceSubscriptionSnapshot {
    require(productId == PELVANIA_PRODUCT_ID) { "Pelvania subscription product mismatch" }
    require(status.isNotBlank()) { "Pelvania subscription status is required" }
    return this
}

private fun PelvaniaCommerceWalletHistoryPageSnapshot.validated(
    expectedHistoryType: String,
    expectedPageSize: Long,
): PelvaniaCommerceWalletHistoryPageSnapshot {
    // Both the page and each item must carry the history type that was requested.
    require(historyType == expectedHistoryType) { "Pelvania wallet history type mismatch" }
    // For example, asking for 20 items and receiving a page that reports 50 fails here.
    require(pageSize == expectedPageSize) { "Pelvania wallet history page size mismatch" }
    require(retentionDays >= 0L) { "Pelvania wallet history retention must be non-negative" }
    // An empty item list passes.
    require(items.all { item -> item.historyType == expectedHistoryType && item.ledgerId.isNotBlank() }) {
        "Pelvania wallet history item mismatch"
    }
    return this
}

private fun PelvaniaCommercePaymentPreparationSnapshot.validated(
    expectedSkuId: String,
    expectedChannel: String,
): PelvaniaCommercePaymentPreparationSnapshot {
    // The quote check is skipped when there is no quote or the quote names no target SKU.
    if (quote?.targetSkuId != null) {
        require(quote.targetSkuId == expectedSkuId) { "Pelvania membership quote SKU mismatch" }
    }
    // The order is checked first for product, id, SKU and status. Then it must match the requested
    // SKU, and the payment must point at this same order.
    order.validated()
    require(order.skuId == expectedSkuId) { "Pelvania membership order SKU mismatch" }
    require(payment.orderId == order.orderId) { "Pelvania membership payment order mismatch" }
    // The expected channel is the lowercase value from normalizePelvaniaCommercePaymentChannel, so
    // casing in the returned channel is ignored.
    require(payment.channel.equals(expectedChannel, ignoreCase = true)) {
        "Pelvania membership payment channel mismatch"
    }
    return this
}

internal fun CommerceModels.Catalog.toSnapshotProducts(): List<PelvaniaCommerceProduct> {
    // Any other product id fails before the products are mapped.
    require(productId() == PELVANIA_PRODUCT_ID) { "Pelvania commerce catalog product mismatch" }
    return products().map { product ->
        PelvaniaCommerceProduct(
            skuId = product.skuId(),
            skuName = product.skuName(),
            skuType = product.skuType(),
            entitlementType = product.entitlementType(),
            prices = product.prices().map { price ->
                PelvaniaCommercePriceOption(
                    channel = price.channel(),
                    countryRegion = price.countryRegion(),
                    currency = price.currency(),
                    amount = price.amount(),
                    priceKind = price.priceKind(),
                )
            },
        )
    }
}

/**
 * currentAutoRenew is false when there is no current period, not null.
 */
internal fun CommerceModels.Subscription.toSnapshot(): PelvaniaCommerceSubscriptionSnapshot =
    PelvaniaCommerceSubscriptionSnapshot(
        productId = productId(),
        status = status(),
        currentSkuId = current()?.skuId(),
        currentMembershipTier = current()?.membershipTier(),
        currentPeriodEnd = current()?.periodEnd(),
        currentAutoRenew = current()?.autoRenew() == true,
        nextSkuId = next()?.skuId(),
        nextRenewalAt = next()?.renewalAt(),
    )

/**
 * Only the available and reserved counts are taken from dailyAllowance. The membership fields stay
 * null, as in the raw JSON parser.
 */
internal fun CommerceModels.PelvaniaWalletSummary.toSnapshot(): PelvaniaCommerceWalletSnapshot =
    PelvaniaCommerceWalletSnapshot(
        productId = productId(),
        creditPoolCode = creditPoolCode(),
        membershipTier = null,
        membershipEffectiveEnd = null,
        availableCredits = dailyAllowance().availableCredits(),
        reservedCredits = dailyAllowance().reservedCredits(),
        updatedAt = updatedAt(),
    )

/**
 * A blank or whitespace-only nextPageToken becomes null, so callers can treat null as the last
 * page.
 */
internal fun CommerceModels.WalletHistoryPage.toSnapshot(): PelvaniaCommerceWalletHistoryPageSnapshot =
    PelvaniaCommerceWalletHistoryPageSnapshot(
        historyType = historyType(),
        retentionDays = retentionDays(),
        pageSize = pageSize(),
        items = items().map { item -> item.toSnapshot() },
        nextPageToken = nextPageToken()?.trim()?.takeIf(String::isNotEmpty),
    )

/**
 * Blank capability and appId values are stored as null instead of empty strings.
 */
private fun CommerceModels.WalletHistoryItem.toSnapshot(): PelvaniaCommerceWalletHistoryItemSnapshot =
    PelvaniaCommerceWalletHistoryItemSnapshot(
        ledgerId = ledgerId(),
        historyType = historyType(),
        occurredAt = occurredAt(),
        deltaCredits = deltaCredits(),
        reasonCode = reasonCode(),
        capability = capability()?.trim()?.takeIf(String::isNotEmpty),
        appId = appId()?.trim()?.takeIf(String::isNotEmpty),
    )

/**
 * The quote must belong to the fixed product id. creditDelta is always 0 and amountDue comes from
 * the charge-now amount.
 */
internal fun CommerceModels.MembershipQuote.toSnapshot(): PelvaniaCommerceMembershipQuoteSnapshot {
    require(productId() == PELVANIA_PRODUCT_ID) { "Pelvania membership quote product mismatch" }
    return PelvaniaCommerceMembershipQuoteSnapshot(
        quoteId = quoteId(),
        targetSkuId = targetSkuId(),
        changeType = operation(),
        amountDue = chargeNow().amount(),
        currency = chargeNow().currency(),
        effectiveAt = effect().effectiveAt(),
        currentPeriodEnd = effect().projectedMembershipExpiresAt(),
        creditDelta = 0L,
        expiresAt = quoteExpiresAt(),
    )
}

/**
 * Maps fields as is. Product and id checks happen later in the order validation.
 */
internal fun CommerceModels.Order.toSnapshot(): PelvaniaCommerceOrderSnapshot =
    PelvaniaCommerceOrderSnapshot(
        orderId = orderId(),
        productId = productId(),
        skuId = skuId(),
        amount = amount(),
        currency = currency(),
        priceKind = priceKind(),
        status = status(),
    )

private fun CommerceModels.Payment.toSnapshot(): PelvaniaCommercePaymentSnapshot =
    PelvaniaCommercePaymentSnapshot(
        paymentId = paymentId(),
        orderId = orderId(),
        channel = channel(),
        amount = amount(),
        currency = currency(),
        status = status(),
    )

/**
 * weChatPayRequest and alipayOrderString stay null when the SDK returns none. No check against the
 * chosen channel is made here.
 */
internal fun CommerceModels.PaymentPreparation.toPayload(): PelvaniaCommercePreparedPaymentPayload =
    PelvaniaCommercePreparedPaymentPayload(
        payment = payment().toSnapshot(),
        idempotent = idempotent(),
        weChatPayRequest = weChatPayRequest()?.toSnapshot(),
        alipayOrderString = alipayOrderString(),
    )

/**
 * Copies every field of the WeChat Pay request unchanged into the snapshot.
 */
private fun CommerceModels.WeChatPayRequest.toSnapshot(): PelvaniaCommerceWeChatPayRequestSnapshot =
    PelvaniaCommerceWeChatPayRequestSnapshot(
        appId = appId(),
        partnerId = partnerId(),
        prepayId = prepayId(),
        packageValue = packageValue(),
        nonce = nonce(),
        timestamp = timestamp(),
        signature = signature(),
    )
