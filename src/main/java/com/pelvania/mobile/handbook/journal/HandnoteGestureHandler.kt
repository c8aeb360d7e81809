/*
 * Bundles the callbacks for one element's gesture; onCancel does nothing unless supplied.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.geometry.Offset

internal data class HandnoteGestureHandler(
    val onStart: () -> Unit,
    val onGesture: (Offset, Offset, Float, Float) -> Unit,
    val onEnd: () -> Unit,
    val onCancel: () -> Unit = {},
)
