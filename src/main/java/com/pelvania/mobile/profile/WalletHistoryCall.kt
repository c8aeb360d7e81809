package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryPageSnapshot

// Only the first argument is forwarded; page size and the last argument are ignored.
private suspend fun walletHistoryCall(getWalletHistoryCall: suspend (String?) -> PelvaniaCommerceWalletHistoryPageSnapshot, cursor: String?, pageSize: Int, type: String?): PelvaniaCommerceWalletHistoryPageSnapshot = getWalletHistoryCall(cursor)
