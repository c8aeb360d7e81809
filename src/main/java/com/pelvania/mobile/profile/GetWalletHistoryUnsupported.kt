/*
 * Ignores the cursor, whether or not it is null, and never yields a wallet history page.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryPageSnapshot

private suspend fun getWalletHistoryUnsupported(cursor: String?): PelvaniaCommerceWalletHistoryPageSnapshot {
  unsupported("getWalletHistory")
}
