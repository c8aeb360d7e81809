/*
 * Calls whatever lambda the State holds at invoke time and discards the Boolean.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class MemoryAlbumOpener(
    private val latestOpenMemoryAlbum: State<() -> Boolean>
) : Function0<Unit> {
    override fun invoke() {
        latestOpenMemoryAlbum.value()
    }
}
