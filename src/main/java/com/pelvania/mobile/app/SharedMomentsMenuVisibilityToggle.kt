/*
 * Writes menu visibility only while co-shoot interaction is active; otherwise the requested value
 * is ignored.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class SharedMomentsMenuVisibilityToggle(
    private val coShootInteractionActive: Boolean,
    private val menuVisible: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (coShootInteractionActive) {
            menuVisible.value = value
        }
    }
}
