/*
 * Fetches one wallet history page through withPlatformSdkSessionRefreshRetry, normalizing type,
 * size and token first and passing the normalized type and size to validated.
 */
package com.pelvania.mobile.commerce

internal suspend fun PelvaniaCommerceRepository.refreshWalletHistory(
    historyType: String,
    pageSize: Int = 20,
    pageToken: String? = null,
): PelvaniaCommerceWalletHistoryPageSnapshot {
    val normalizedHistoryType = normalizePelvaniaWalletHistoryType(historyType)
    // For example, 0 becomes 1 and 500 becomes 100.
    val normalizedPageSize = pageSize.coerceIn(1, 100)
    return withPlatformSdkSessionRefreshRetry(
        unauthenticatedMessage = "Sign in before loading Pelvania wallet history.",
    ) { snapshot ->
        validated(
            gatewayFactory(snapshot).walletHistory(
                historyType = normalizedHistoryType,
                pageSize = normalizedPageSize,
                pageToken = pageToken?.trim()?.takeIf { it.isNotEmpty() },
            ),
            normalizedHistoryType,
            normalizedPageSize,
        )
    }
}
