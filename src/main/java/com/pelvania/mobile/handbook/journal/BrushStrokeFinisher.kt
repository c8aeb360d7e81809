/*
 * Delivers a finished brush commit to whichever stroke-finished callback the State currently
 * holds.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private class BrushStrokeFinisher(
    private val latestOnBrushStrokeFinished: State<suspend (JournalBrushCommit) -> Unit>,
) : suspend (JournalBrushCommit) -> Unit {
    override suspend fun invoke(commit: JournalBrushCommit) {
        // NonCancellable lets the callback run to completion even if the caller's coroutine is
        // cancelled during the call.
        withContext(NonCancellable) {
            latestOnBrushStrokeFinished.value(commit)
        }
    }
}
