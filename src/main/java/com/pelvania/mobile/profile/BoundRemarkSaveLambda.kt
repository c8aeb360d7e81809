/*
 * Saves the remark draft and then turns the shared editing flag off.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class BoundRemarkSaveLambda(
    private val onSaveRemark: (String?) -> Unit,
    private val remarkDraftDelegate: MutableState<String>,
    private val remarkEditingDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Blank input becomes null: "  " saves null and leaves the draft empty, while " hi " saves
        // and keeps "hi".
        val normalized = remarkDraftDelegate.value.trim().ifEmpty { null }
        remarkDraftDelegate.value = normalized.orEmpty()
        onSaveRemark(normalized)
        remarkEditingDelegate.value = false
    }
}
