/*
 * Fetches wallet history for an access token through the refreshWalletHistory extension, calling
 * it with only the token, unlike RefreshWalletHistoryPageAction, which also passes a page and a
 * cursor.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceRepository
import com.pelvania.mobile.commerce.refreshWalletHistory
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryPageSnapshot

internal class RefreshWalletHistoryAction(
    private val repository: PelvaniaCommerceRepository,
) {
    suspend operator fun invoke(
        accessToken: String,
    ): PelvaniaCommerceWalletHistoryPageSnapshot {
        return repository.refreshWalletHistory(accessToken)
    }
}
