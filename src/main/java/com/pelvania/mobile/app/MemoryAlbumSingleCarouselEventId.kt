/*
 * Maps a carousel index to that item's event id, declared non-null unlike the bound variant.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.countdown.CountdownEventPresentation

internal class MemoryAlbumSingleCarouselEventId(
    private val carouselItems: List<CountdownEventPresentation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        carouselItems[index].event.id
}
