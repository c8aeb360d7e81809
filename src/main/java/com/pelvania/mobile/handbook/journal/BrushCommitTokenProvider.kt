/*
 * Produces a brush commit token by calling the release-registered callback that the State holds,
 * which is read again on every invocation.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State

internal class BrushCommitTokenProvider(
    private val latestOnBrushStrokeReleaseRegistered: State<() -> JournalBrushCommitToken>,
) : () -> JournalBrushCommitToken {
    override fun invoke(): JournalBrushCommitToken = latestOnBrushStrokeReleaseRegistered.value()
}
