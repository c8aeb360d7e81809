/*
 * Writes the shared switch's new value into isShared, but only while the surface is active.
 * Otherwise the switch keeps its old value.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.State

/**
 * Shared row change callback.
 */
internal class SharedChanged(
    private val latestSurfaceActive: State<Boolean>,
    private val isShared: androidx.compose.runtime.MutableState<Boolean>,
) : Function1<Boolean, Unit> {
override fun invoke(shared: Boolean) {    if (latestSurfaceActive.value) {
        isShared.value = shared
    }
        }
}
