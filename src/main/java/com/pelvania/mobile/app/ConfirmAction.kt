/*
 * Confirm handler that first hides the confirmation by clearing the shared flag, then passes the
 * held feature set to the callback.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class ConfirmAction(
    private val onConfirmed: (Set<RelationshipRetentionFeature>) -> Unit,
    private val selectedFeatures: Set<RelationshipRetentionFeature>,
    private val confirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmationVisible.value = false
        onConfirmed(selectedFeatures)
    }
}
