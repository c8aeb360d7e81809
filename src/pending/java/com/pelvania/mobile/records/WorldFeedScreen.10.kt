package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.chat.ChatVoicePlaybackController

// Lays out visual media as a swipeable pager with page dots and lists audio clips below it.
@Composable
private fun MediaGrid(media: List<WorldMedia>, voicePlaybackController: ChatVoicePlaybackController) {
    // Recomputed only when the media list changes. Together with the filter below, every item
    // lands in exactly one of the two lists.
    val visualMedia = remember(media) { media.filter { it.kind != WorldMediaKind.AUDIO } }
    val audioMedia = remember(media) { media.filter { it.kind == WorldMediaKind.AUDIO } }
    // The page count never drops below 1, even when there is no visual media; the pager itself is
    // only composed when visualMedia is non-empty.
    val mediaPagerState = rememberPagerState(pageCount = { visualMedia.size.coerceAtLeast(1) })
    // Uses settledPage, so the active tile changes only after a swipe comes to rest, not while
    // pages are still moving.
    val activeMediaPage = activeWorldMediaPage(mediaPagerState.settledPage, visualMedia.size)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg)
    ) {
        if (visualMedia.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(PairWorldShape.card)
            ) {
                // Swiping is disabled when there is only one visual item.
                HorizontalPager(
                    state = mediaPagerState,
                    modifier = Modifier.matchParentSize(),
                    userScrollEnabled = visualMedia.size > 1
                ) { page ->
                    val pageMedia = visualMedia[page]
                    // The same flag is passed twice, so only the tile on the active page gets true
                    // for both arguments, and every other tile gets false for both.
                    MediaTile(
                        pageMedia,
                        Modifier.fillMaxSize(),
                        activeMediaPage == page,
                        activeMediaPage == page
                    )
                }
                // A single item gets no page dots.
                if (visualMedia.size > 1) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = ListenBondSpacing.lg),
                        shape = ListenBondShapes.full,
                        color = PairWorldPalette.surface.copy(alpha = 0.72f),
                        border = BorderStroke(
                            ListenBondStroke.hairline,
                            PairWorldPalette.dividerLight.copy(alpha = 0.64f)
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(
                                horizontal = ListenBondSpacing.lg,
                                vertical = ListenBondSpacing.sm
                            ),
                            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            for (index in visualMedia.indices) {
                                // Dots follow currentPage rather than settledPage, so the
                                // highlight moves during a swipe, before the active tile switches.
                                val selected = mediaPagerState.currentPage == index
                                Box(
                                    modifier = Modifier
                                        .size(if (selected) 7.dp else 5.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (selected) {
                                                PairWorldPalette.accent.copy(alpha = 0.96f)
                                            } else {
                                                PairWorldPalette.inkFaint.copy(alpha = 0.42f)
                                            }
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
        // Audio clips are always listed below the pager, or on their own when there is no visual
        // media.
        audioMedia.forEach { audio ->
            WorldAudioMediaCard(audio, voicePlaybackController)
        }
    }
}
