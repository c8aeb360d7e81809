/*
 * Renders a titled countdown block inside a lazy list item. It shows either a fixed-height create
 * card or a pager, depending on whether any countdown presentations exist, and the empty card and
 * the pager are both 208 dp tall. Each tap handler is built as a small callable object that
 * receives isActiveSurface along with its callback. The pager reads and drives the caller-supplied
 * pagerState, and the page indicator reads the same state.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.countdown.CountdownEventPresentation

// Countdown section of the memory album: an empty card or a pager with a page indicator.
internal class MemoryAlbumCarouselContent(
    private val carouselItems: List<CountdownEventPresentation>,
    private val isActiveSurface: Boolean,
    private val onCreateCountdown: () -> Unit,
    private val pagerState: PagerState,
    private val onOpenCountdownList: () -> Unit,
    private val onOpenCountdownDetail: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The column's spacedBy arrangement places the spacing between the title, the content and
        // the indicator, so no explicit spacers are needed.
        Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
            Text(
                text = "重要日子",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // An empty list shows only the create card. With one or more items, the pager shows a
            // page per item, and the indicator receives carouselItems.size as its count.
            if (carouselItems.isEmpty()) {
                EmptyCountdownCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(208.dp),
                    onCreateCountdown = remember(isActiveSurface, onCreateCountdown) {
                        // This object is remembered on isActiveSurface and onCreateCountdown, so
                        // it is rebuilt only when either value changes and keeps the same callback
                        // instance across recompositions.
                        MemoryAlbumSingleCreateCountdownAction(
                            isActiveSurface = isActiveSurface,
                            onCreateCountdown = onCreateCountdown,
                        )
                    },
                )
            } else {
                // The pager takes its page count from pagerState, not from carouselItems. Its page
                // keys come from an object built over carouselItems.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(208.dp),
                    pageSpacing = ListenBondSpacing.md,
                    key = MemoryAlbumSingleCarouselEventId(carouselItems),
                ) { page ->
                    MemoryAlbumSinglePage(
                        carouselItems = carouselItems,
                        isActiveSurface = isActiveSurface,
                        onOpenCountdownList = onOpenCountdownList,
                        onOpenCountdownDetail = onOpenCountdownDetail,
                    )(this, page)
                }
                // selectedPage reads pagerState.currentPage, so the indicator follows swipes. The
                // page count held in pagerState must equal carouselItems.size, or the indicator
                // and the pager will disagree.
                CountdownPageIndicator(
                    pageCount = carouselItems.size,
                    selectedPage = pagerState.currentPage,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
