/*
 * Forwards each settled brush commit token to whatever callback the State holds when called, not
 * when constructed.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State

private class BrushCommitSettledHandler(
    private val latestOnBrushStrokeCommitSettled: State<(JournalBrushCommitToken) -> Unit>,
) : (JournalBrushCommitToken) -> Unit {
    override fun invoke(it: JournalBrushCommitToken) {
        latestOnBrushStrokeCommitSettled.value(it)
    }
}
