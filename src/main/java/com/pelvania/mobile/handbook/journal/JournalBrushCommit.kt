/*
 * Pairs a brush commit token with the list of stroke points.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalBrushCommit(
    val token: JournalBrushCommitToken,
    val points: List<JournalStrokePoint>,
)
