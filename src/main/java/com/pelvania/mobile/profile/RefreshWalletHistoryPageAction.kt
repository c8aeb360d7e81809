/*
 * Fetches one page of wallet history by forwarding the access token, page number and cursor to the
 * repository's refreshWalletHistory extension.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceRepository
import com.pelvania.mobile.commerce.refreshWalletHistory
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryPageSnapshot

internal class RefreshWalletHistoryPageAction(
    private val repository: PelvaniaCommerceRepository,
) {
    /**
     * A null cursor is forwarded unchanged, and the page number is not range-checked here.
     */
    suspend operator fun invoke(
        accessToken: String,
        page: Int,
        cursor: String?,
    ): PelvaniaCommerceWalletHistoryPageSnapshot {
        return repository.refreshWalletHistory(accessToken, page, cursor)
    }
}
