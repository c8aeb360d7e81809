/*
 * Keeps a snapshot map from message id to that message's bubble center, updated as bubbles report
 * their positions.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset

internal class InteractionBubbleCentersUpdater(
    private val interactionBubbleCenters: SnapshotStateMap<String, Offset>
) : (String, Offset?) -> Unit {
    override fun invoke(messageId: String, offset: Offset?) {
        // A null offset removes the entry, so a message that stops reporting a position drops out
        // of the map.
        if (offset == null) interactionBubbleCenters.remove(messageId)
        else interactionBubbleCenters[messageId] = offset
    }
}
