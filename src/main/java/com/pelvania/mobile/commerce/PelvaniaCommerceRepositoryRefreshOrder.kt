/*
 * Trims and checks an order id, then runs the block from refreshOrderSession through
 * withPlatformSdkSessionRefreshRetry.
 */
package com.pelvania.mobile.commerce

internal suspend fun PelvaniaCommerceRepository.refreshOrder(orderId: String): PelvaniaCommerceOrderSnapshot {
    val normalizedOrderId = orderId.trim()
    // Whitespace-only ids fail here with IllegalArgumentException.
    require(normalizedOrderId.isNotEmpty()) { "Pelvania order id is required" }
    return withPlatformSdkSessionRefreshRetry(
        unauthenticatedMessage = "Sign in before loading Pelvania order.",
        block = refreshOrderSession(normalizedOrderId),
    )
}
