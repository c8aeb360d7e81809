/*
 * Gives composables a remembered handler that passes invitation creation to the view model through
 * the caller's launcher.
 */
package com.pelvania.mobile.binding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope

private class CreateInvitationAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing = unsupported("createInvitation")
}

@Composable
fun rememberCreateInvitationAction(
    viewModel: RelationshipBindingViewModel,
    scope: CoroutineScope,
    launchBindingAction: (CoroutineScope, suspend () -> Unit) -> Unit,
): () -> Unit = remember(viewModel, scope) {
    {
        launchBindingAction(scope) {
            viewModel.createInvitation()
        }
    }
}
