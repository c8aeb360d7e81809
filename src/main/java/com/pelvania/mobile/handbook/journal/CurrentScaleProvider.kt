/*
 * Reads the scale State on each call, without the 0.01 floor that the tap handlers apply.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State

private class CurrentScaleProvider(
    private val latestScale: State<Float>,
) : () -> Float {
    override fun invoke(): Float = latestScale.value
}
