/*
 * Gives a card's string key: the name of its key value.
 */
package com.pelvania.mobile.app

internal val MemoryAlbumCardKeyName: (MemoryAlbumEntranceCardModel) -> String = {
    it.key.name
}
