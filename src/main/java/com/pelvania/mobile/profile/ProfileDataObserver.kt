/*
 * Copies every state emission from the profile settings and relationship binding view models into
 * profileState and relationshipState, so readers of those holders see each update.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.binding.RelationshipBindingUiState
import com.pelvania.mobile.binding.RelationshipBindingViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ProfileDataObserver(private val viewModel: ProfileSettingsViewModel, private val profileState: MutableState<ProfileSettingsState>, private val relationshipBindingViewModel: RelationshipBindingViewModel, private val relationshipState: MutableState<RelationshipBindingUiState>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Both collectors are launched as separate coroutines in the given scope, so invoke
        // returns at once; cancelling that scope stops the copying.
        scope.launch {
            viewModel.state.collect { state ->
                profileState.value = state
            }
        }
        scope.launch {
            relationshipBindingViewModel.state.collect { state ->
                relationshipState.value = state
            }
        }
    }
}
