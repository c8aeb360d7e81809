/*
 * Passes a memory album entrance key to the lambda that the state holds when the call happens.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class OpenMemoryAlbumEntryAction(
    private val latestOpenMemoryAlbumEntry: State<(MemoryAlbumEntranceKey) -> Unit>,
) : (MemoryAlbumEntranceKey) -> Unit {
    override fun invoke(key: MemoryAlbumEntranceKey) {
        latestOpenMemoryAlbumEntry.value.invoke(key)
    }
}
