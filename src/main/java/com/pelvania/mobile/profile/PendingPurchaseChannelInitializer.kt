/*
 * Supplies a fresh Compose state for the pending-purchase channel, starting at null so no channel
 * is pending.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingPurchaseChannelInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
