/*
 * Serves as a no-argument callback that, on each call, hands the transform baseline state and the
 * current page state to beginElementTransform.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class ElementTransformStarter(
    private val transformBaselinePageState: MutableState<JournalPage?>,
    private val currentPageState: MutableState<JournalPage>,
) : () -> Unit {
    override fun invoke() {
        beginElementTransform(
            transformBaselinePageState = transformBaselinePageState,
            currentPageState = currentPageState,
        )
    }
}
