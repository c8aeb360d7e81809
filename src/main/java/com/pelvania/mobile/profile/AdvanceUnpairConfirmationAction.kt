/*
 * Drives the unpair button through a multi-step confirmation: a press below step 2 asks the view
 * model to advance the step, and a press at step 2 or later launches the real unpair in the given
 * scope.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.binding.RelationshipBindingUiState
import com.pelvania.mobile.binding.RelationshipBindingViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The step is read from the shared state at each press, not captured when the action is built.
 */
internal class AdvanceUnpairConfirmationAction(
    private val relationshipBindingViewModel: RelationshipBindingViewModel,
    private val relationshipState: MutableState<RelationshipBindingUiState>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // The unpair only runs once the user has passed the second confirmation step.
        if (relationshipState.value.unpairConfirmationStep >= 2) {
            launchRelationshipAction(scope) {
                relationshipBindingViewModel.confirmUnpairRelationship()
            }
        } else {
            relationshipBindingViewModel.advanceUnpairConfirmation()
        }
    }
}
