package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenMemoryAlbumAction(
    private val latestOpenMemoryAlbum: State<() -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // The callback's Boolean result is dropped, since this action returns Unit.
        latestOpenMemoryAlbum.value()
    }
}
