package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenMemoryAlbumAction(
    private val latestOpenMemoryAlbum: State<() -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // The handler is read at call time and its result is dropped.
        latestOpenMemoryAlbum.value.invoke()
    }
}
