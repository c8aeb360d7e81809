/*
 * Pairs a composable content lambda with a Long revision, and data-class equality compares both
 * fields.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable

internal data class SceneContentBinding(
    val content: @Composable () -> Unit,
    val revision: Long,
)
