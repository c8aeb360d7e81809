package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.ChatVoicePlaybackController

/**
 * Lazy-list item for one day section. It brings together profile names, avatars, playback, and the
 * view-model callbacks.
 */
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$itemsIndexed`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C188@8866L26:LazyDsl.kt#428nma")
        // Add change flags for the scope and the index when the caller left them undecided.
        var dirty: Int = `$changed`
        // Records whether the scope changed: 4 means changed, 2 means same. This is done only when
        // the caller left those bits at zero.
        if ((`$changed` and 0x6) == 0) {
            dirty = dirty or if (`$composer`.changed(`$this$itemsIndexed`)) 4 else 2
        }
        // Records whether the index changed: 0x20 means changed, 0x10 means same.
        if ((`$changed` and 0x30) == 0) {
            dirty = dirty or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // Re-running is skipped only when the flags mark the scope and the index as unchanged and
        // the composer allows skipping.
        if ((dirty and 0x93) == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            // An index outside the list throws here.
            val section: WorldTimelineSection = this.items.get(index)
            // The replace group must stay paired with endReplaceGroup below, or the composer's
            // group structure breaks.
            `$composer`.startReplaceGroup(-1599984476)
            TimelineDaySection(
                section = section,
                currentProfileName = this.currentProfileName,
                partnerActualName = this.partnerActualName,
                partnerDisplayName = this.partnerDisplayName,
                currentAvatarUrl = this.session.avatarUrl,
                partnerAvatarUrl = this.partnerAvatarUrl,
                voicePlaybackController = this.voicePlaybackController,
                topSpacing = (if (index == 0) 8 else 18).dp,
                onDeleteEntry = WorldFeedDeleteCallback(this.viewModel),
                onToggleLike = WorldFeedLikeToggle(this.viewModel, this.currentProfileName),
                onOpenCoReadingRecord = this.onOpenCoReadingRecord,
                `$composer` = `$composer`,
                `$changed` = 0x200008,
                `$changed1` = 0,
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
