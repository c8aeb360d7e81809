/*
 * Shows the private co-reading draft as a message row with an avatar, passing the busy state and
 * the refresh and start callbacks unchanged to the draft card.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelvania.mobile.auth.NativeCoReadingDraftCard

@Composable
internal fun LazyItemScope.AiPrivateCoReadingItem(
    coReadingDraftCard: NativeCoReadingDraftCard,
    coReadingBusy: Boolean,
    onRefreshSoloCoReading: () -> Unit,
    onStartSoloCoReading: () -> Unit,
) {
    AiMessageRow(false) {
        AiMessageAvatar("聆伴", false, null, true)
        AiPrivateCoReadingDraftCard(
            coReadingDraftCard,
            coReadingBusy,
            onRefreshSoloCoReading,
            onStartSoloCoReading,
        )
    }
}
