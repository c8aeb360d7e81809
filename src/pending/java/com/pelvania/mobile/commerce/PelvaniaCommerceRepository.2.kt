package com.pelvania.mobile.commerce

import com.platform.sdk.commerce.CommerceModels
import com.platform.sdk.core.PlatformSdkException
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Catalog validation rejects any product whose SKU is not exactly one of these.
 */
internal val PELVANIA_COMMERCE_SKUS = setOf(
    "PELVANIA_STANDARD_MONTHLY_CONTINUOUS",
    "PELVANIA_STANDARD_MONTH_PASS",
    "PELVANIA_PRO_MONTHLY_CONTINUOUS",
    "PELVANIA_PRO_MONTH_PASS",
)

/**
 * The wallet, subscription, order and catalog checks all require these exact binding values.
 */
private const val PELVANIA_PRODUCT_ID = "pelvania"
private const val PELVANIA_CREDIT_POOL_CODE = "pelvania_credits"

/**
 * Parses a wallet summary JSON body. Any malformed or unexpected content is reported as an
 * INVALID_COMMERCE_WALLET platform error.
 */
fun parsePelvaniaNativeWallet(body: String): PelvaniaCommerceWalletSnapshot =
    try {
        // A body whose top level is not an object fails here with IllegalArgumentException.
        val root = Json.parseToJsonElement(body).jsonObject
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
        require(productId == PELVANIA_PRODUCT_ID && creditPoolCode == PELVANIA_CREDIT_POOL_CODE) {
            "Pelvania wallet product binding mismatch"
        }
        val dailyAllowance = root.requiredObject("daily_allowance")
        dailyAllowance.requireNoUnknownSensitiveKeys(
            setOf("allocated_credits", "available_credits", "reserved_credits", "resets_at"),
        )
        val allocatedCredits = dailyAllowance.requiredLong("allocated_credits")
        val availableCredits = dailyAllowance.requiredLong("available_credits")
        val reservedCredits = dailyAllowance.requiredLong("reserved_credits")
        // resets_at may be an explicit JSON null; otherwise it must be a valid instant.
        if (dailyAllowance["resets_at"] != JsonNull) {
            Instant.parse(dailyAllowance.requiredString("resets_at"))
        }
        require(allocatedCredits >= 0L && availableCredits >= 0L && reservedCredits >= 0L) {
            "Pelvania wallet credits must be non-negative"
        }
        val lowBalanceThresholdPercent = root.requiredLong("low_balance_threshold_percent")
        require(lowBalanceThresholdPercent in 1L..100L) { "Pelvania wallet threshold is invalid" }
        // Parsed only to enforce the boolean type; the value is not kept in the snapshot.
        root.requiredBoolean("low_balance")
        val updatedAt = root.requiredString("updated_at")
        Instant.parse(updatedAt)
        // allocated_credits is checked above but not carried; the snapshot holds only available
        // and reserved credits, with allocated and remaining left null.
        PelvaniaCommerceWalletSnapshot(
            productId = productId,
            creditPoolCode = creditPoolCode,
            allocatedCredits = null,
            remainingCredits = null,
            availableCredits = availableCredits,
            reservedCredits = reservedCredits,
            updatedAt = updatedAt,
        )
    } catch (error: RuntimeException) {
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
    // Only unknown keys are checked, and the match is a case-insensitive substring match. So an
    // extra "display_hint" is allowed, while "User_Token" or "mapping" (which contains "app")
    // fails the whole parse.
    require((keys - expected).none { key -> sensitive.containsMatchIn(key) }) {
        "Pelvania wallet contains an unknown sensitive field"
    }
}

private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name]?.jsonObject ?: error("Pelvania wallet $name is invalid")

private fun JsonObject.requiredString(name: String): String =
    this[name]?.jsonPrimitive?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
        ?: error("Pelvania wallet $name is invalid")

private fun JsonObject.requiredLong(name: String): Long {
    val primitive = this[name]?.jsonPrimitive
    // Only bare JSON integers pass: no quotes, fraction, exponent, plus sign or leading zero. So
    // 42 and -3 pass, while "42", 42.0, 4e1 and 007 fail. A value past the Long range, such as
    // 9223372036854775808, still matches the pattern, but toLongOrNull returns null and the call
    // fails.
    if (primitive != null && !primitive.isString && Regex("-?(0|[1-9][0-9]*)").matches(primitive.content)) {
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

internal fun normalizePelvaniaCommercePaymentChannel(channel: String): String {
    // Locale.ROOT keeps lowercasing independent of the device locale. Under a Turkish locale,
    // "ALIPAY" would otherwise not become "alipay".
    val normalized = channel.trim().lowercase(Locale.ROOT)
    return when (normalized) {
        "wechat", "alipay" -> normalized
        else -> throw IllegalArgumentException("Unsupported Pelvania payment channel")
    }
}

internal fun normalizePelvaniaWalletHistoryType(historyType: String): String =
    when (historyType.trim().lowercase(Locale.ROOT)) {
        "consumption" -> "consumption"
        "recharge" -> "recharge"
        else -> throw IllegalArgumentException("Unsupported Pelvania wallet history type")
    }

/**
 * Each failed check throws IllegalArgumentException; the receiver is never changed, and a copy
 * stamped with syncedAtEpochMs is returned.
 */
private fun PelvaniaCommerceOverview.validated(syncedAtEpochMs: Long): PelvaniaCommerceOverview {
    require(products.all { product -> PELVANIA_COMMERCE_SKUS.contains(product.skuId) }) {
        "Pelvania commerce catalog includes non-canonical SKU"
    }
    require(subscription.productId == PELVANIA_PRODUCT_ID) { "Pelvania subscription product mismatch" }
    subscription.validated()
    wallet.validated()
    return copy(syncedAtEpochMs = syncedAtEpochMs)
}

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
    // With no expected id, any non-blank order id is accepted.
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
    require(historyType == expectedHistoryType) { "Pelvania wallet history type mismatch" }
    // The returned page size must echo the requested one exactly, or the page is rejected.
    require(pageSize == expectedPageSize) { "Pelvania wallet history page size mismatch" }
    require(retentionDays >= 0L) { "Pelvania wallet history retention must be non-negative" }
    // Every item must have the requested type; one mismatched or id-less item rejects the whole
    // page.
    require(items.all { item -> item.historyType == expectedHistoryType && item.ledgerId.isNotBlank() }) {
        "Pelvania wallet history item mismatch"
    }
    return this
}

private fun PelvaniaCommercePaymentPreparationSnapshot.validated(
    expectedSkuId: String,
    expectedChannel: String,
): PelvaniaCommercePaymentPreparationSnapshot {
    // A quote that is absent or has no target SKU passes; only a present target SKU must match.
    if (quote?.targetSkuId != null) {
        require(quote.targetSkuId == expectedSkuId) { "Pelvania membership quote SKU mismatch" }
    }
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
    require(productId() == PELVANIA_PRODUCT_ID) { "Pelvania commerce catalog product mismatch" }
    return products().map { product ->
        PelvaniaCommerceProduct(
            skuId = product.skuId(),
            skuName = product.skuName(),
            skuType = product.skuType(),
            entitlementType = product.entitlementType(),
            offerDisplay = null,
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

private fun CommerceModels.Subscription.toSnapshot(): PelvaniaCommerceSubscriptionSnapshot =
    PelvaniaCommerceSubscriptionSnapshot(
        productId = productId(),
        status = status(),
        currentSkuId = current()?.skuId(),
        currentMembershipTier = current()?.membershipTier(),
        currentPeriodEnd = current()?.periodEnd(),
        autoRenewEnabled = current()?.autoRenew() == true,
        nextSkuId = next()?.skuId(),
        nextRenewalAt = next()?.renewalAt(),
    )

private fun CommerceModels.PelvaniaWalletSummary.toSnapshot(): PelvaniaCommerceWalletSnapshot =
    PelvaniaCommerceWalletSnapshot(
        productId = productId(),
        creditPoolCode = creditPoolCode(),
        allocatedCredits = null,
        remainingCredits = null,
        availableCredits = dailyAllowance().availableCredits(),
        reservedCredits = dailyAllowance().reservedCredits(),
        updatedAt = updatedAt(),
    )

private fun CommerceModels.WalletHistoryPage.toSnapshot(): PelvaniaCommerceWalletHistoryPageSnapshot =
    PelvaniaCommerceWalletHistoryPageSnapshot(
        historyType = historyType(),
        retentionDays = retentionDays(),
        pageSize = pageSize(),
        items = items().map { item -> item.toSnapshot() },
        nextPageToken = nextPageToken()?.trim()?.takeIf(String::isNotEmpty),
    )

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
 * Unlike the other model conversions, this one rejects a foreign product before building the
 * snapshot.
 */
private fun CommerceModels.MembershipQuote.toSnapshot(): PelvaniaCommerceMembershipQuoteSnapshot {
    require(productId() == PELVANIA_PRODUCT_ID) { "Pelvania membership quote product mismatch" }
    return PelvaniaCommerceMembershipQuoteSnapshot(
        quoteId = quoteId(),
        targetSkuId = targetSkuId(),
        operation = operation(),
        chargeNowAmount = chargeNow().amount(),
        currency = chargeNow().currency(),
        changeEffectiveAt = effect().effectiveAt(),
        settlementKind = null,
        creditAmount = 0L,
        quoteExpiresAt = quoteExpiresAt(),
    )
}

private fun CommerceModels.Order.toSnapshot(): PelvaniaCommerceOrderSnapshot =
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

internal fun CommerceModels.PaymentPreparation.toPayload(): PelvaniaCommercePreparedPaymentPayload =
    PelvaniaCommercePreparedPaymentPayload(
        payment = payment().toSnapshot(),
        idempotent = idempotent(),
        weChatPayRequest = weChatPayRequest()?.toSnapshot(),
        alipayOrderString = alipayOrderString(),
    )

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
