/*
 * Pairs an entrance key with the title and summary text for one album card.
 */
package com.pelvania.mobile.app

data class MemoryAlbumEntranceCardModel(
    val key: MemoryAlbumEntranceKey,
    val title: String,
    val summary: String,
)
