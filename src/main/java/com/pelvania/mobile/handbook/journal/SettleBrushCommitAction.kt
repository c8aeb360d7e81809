/*
 * Wraps settleBrushCommit as a one-argument function. Each call passes the given commit token
 * along with the captured editor instance, page state, set of active commit ids and commit
 * counter.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// 画笔提交结束时交给 settleBrushCommit 处理。
internal fun interface SettleBrushCommitAction : (JournalBrushCommitToken) -> Unit

internal class RealSettleBrushCommitAction(
    private val editorInstance: Any,
    private val currentPage: MutableState<JournalPage>,
    private val activeBrushCommitIds: MutableState<Set<Long>>,
    private val brushCommitCount: MutableIntState
) : SettleBrushCommitAction {
    override fun invoke(token: JournalBrushCommitToken) {
        // Arguments are positional, so their order must match settleBrushCommit's parameters.
        settleBrushCommit(
            editorInstance,
            currentPage,
            activeBrushCommitIds,
            brushCommitCount,
            token
        )
    }
}
