/*
 * Renders one pager page as a CountdownHeroCard for carouselItems[page], forwarding list and
 * detail opens only while isActiveSurface is true.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelvania.mobile.countdown.CountdownEventPresentation

internal class MemoryAlbumSinglePage(
    private val carouselItems: List<CountdownEventPresentation>,
    private val isActiveSurface: Boolean,
    private val onOpenCountdownList: () -> Unit,
    private val onOpenCountdownDetail: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // page must index into carouselItems; the detail handler below looks up the same index
        // again when clicked.
        val presentation = carouselItems[page]
        // Remembered with isActiveSurface and onOpenCountdownList as keys, so it is replaced only
        // when one of them changes, unlike the detail lambda.
        val onOpen = remember(isActiveSurface, onOpenCountdownList) {
            { if (isActiveSurface) onOpenCountdownList() }
        }
        // The second card parameter keeps its default value here.
        CountdownHeroCard(
            presentation = presentation,
            onOpenCountdownList = onOpen,
            onOpenCountdownDetail = {
                if (isActiveSurface) onOpenCountdownDetail(carouselItems[page].event.id)
            },
        )
    }
}
