/*
 * Runs the current memory album handler from State and drops its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenMemoryAlbumAlternateAction(
    private val latestOpenMemoryAlbum: State<() -> Boolean>
) : () -> Unit {
    override fun invoke() {
        latestOpenMemoryAlbum.value.invoke()
    }
}
