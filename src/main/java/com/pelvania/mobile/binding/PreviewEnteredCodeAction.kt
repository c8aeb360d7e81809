/*
 * Supplies a click handler that runs the view model's entered-code preview through the supplied
 * launcher on the given scope.
 */
package com.pelvania.mobile.binding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Because remember is keyed on viewModel and scope, the lambda keeps its identity until either of
 * them changes.
 */
@Composable
fun rememberPreviewEnteredCodeAction(
    viewModel: RelationshipBindingViewModel,
    scope: CoroutineScope,
    launchBindingAction: (CoroutineScope, suspend () -> Unit) -> Unit,
): () -> Unit = remember(viewModel, scope) {
    {
        launchBindingAction(scope) {
            viewModel.previewEnteredCode()
        }
    }
}
