/*
 * Collects comfort-voucher push events and refreshes the view model for those that match this
 * screen. It waits for each refresh to finish before returning, and it compares ids
 * case-insensitively.
 */
package com.pelvania.mobile.coupon

import com.pelvania.mobile.push.PelvaniaComfortVoucherEvent

import kotlinx.coroutines.flow.FlowCollector

internal class ComfortVoucherEventCollector(
    private val currentAccountId: String?,
    private val comfortVoucherSpaceId: String?,
    private val viewModel: ComfortVoucherViewModel,
) : FlowCollector<PelvaniaComfortVoucherEvent> {
    // Refreshes only for events of this account; a space mismatch counts only when both sides name a space.
    override suspend fun emit(event: PelvaniaComfortVoucherEvent) {
        val sameAccount = event.accountId.equals(currentAccountId?.trim(), ignoreCase = true)
        // Only the local space id is trimmed. For example, local " s1 " matches event "S1", but
        // event " s1" does not match local "s1".
        val sameSpace = comfortVoucherSpaceId.isNullOrBlank() ||
            event.spaceId.isNullOrBlank() ||
            event.spaceId.equals(comfortVoucherSpaceId.trim(), ignoreCase = true)
        if (sameAccount && sameSpace) {
            // Uses the event's resourceId, or its couponId when that is null. join() suspends emit
            // until the refresh completes, so the flow delivers the next event only after this
            // refresh finishes.
            viewModel.refresh(
                reason = ComfortVoucherRefreshReason.POINTER_INVALIDATION,
                resourceId = event.resourceId ?: event.couponId,
            ).join()
        }
    }
}
