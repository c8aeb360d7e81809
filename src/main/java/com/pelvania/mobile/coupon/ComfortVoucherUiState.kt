/*
 * Immutable screen state that pairs a coupon snapshot with loading, busy, dialog and draft fields;
 * it starts as loading with an empty snapshot.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherUiState(
    val snapshot: ComfortVoucherSnapshot = ComfortVoucherSnapshot(),
    val loading: Boolean = true,
    val actionBusy: Boolean = false,
    val errorMessage: String? = null,
    val expandedCouponId: String? = null,
    val showHistoryDialog: Boolean = false,
    val showSendDialog: Boolean = false,
    val sendTitleDraft: String = "",
    val sendReasonDraft: String = "",
    val pendingUseCouponId: String? = null,
) {
    val hasCoupons: Boolean get() = snapshot.availableCoupons.isNotEmpty()

    /**
     * Both drafts need non-whitespace text and no action may be running, so a title of only spaces
     * gives false.
     */
    val canSendCoupon: Boolean
        get() = sendTitleDraft.trim().isNotEmpty() && sendReasonDraft.trim().isNotEmpty() && !actionBusy
}
