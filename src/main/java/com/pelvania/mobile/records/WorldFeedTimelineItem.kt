/*
 * Renders the day section at a lazy-list index, combining it with profile, partner and session
 * details. Delete and like go through small callback classes bound to the view model, expand uses
 * a method reference, and co-reading opens through the callback given at construction.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.ChatVoicePlaybackController

class WorldFeedTimelineItem(
    private val items: List<WorldTimelineSection>,
    private val currentProfileName: String,
    private val partnerActualName: String,
    private val partnerDisplayName: String,
    private val session: NativeAuthSessionSnapshot,
    private val partnerAvatarUrl: String,
    private val voicePlaybackController: ChatVoicePlaybackController,
    private val viewModel: WorldFeedViewModel,
    private val onOpenCoReadingRecord: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The index must lie within the list; any other index throws here.
        val section: WorldTimelineSection = items[index]
        // A session without an avatar gives empty text for the current profile. The first section
        // gets 8 dp of top padding and every later one 18 dp, so index 0 gives 8 dp and index 3
        // gives 18 dp.
        TimelineDaySection(
            section = section,
            currentProfileName = currentProfileName,
            partnerActualName = partnerActualName,
            partnerDisplayName = partnerDisplayName,
            currentProfileAvatarUrl = session.avatarUrl.orEmpty(),
            partnerProfileAvatarUrl = partnerAvatarUrl,
            voicePlaybackController = voicePlaybackController,
            topPadding = (if (index == 0) 8 else 18).dp,
            onDeleteRequested = WorldFeedDeleteCallback(viewModel),
            onToggleLikeRequested = WorldFeedLikeToggle(viewModel, currentProfileName),
            onToggleExpandedRequested = viewModel::toggleExpanded,
            onOpenCoReadingRecord = onOpenCoReadingRecord,
        )
    }
}
