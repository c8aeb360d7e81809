/*
 * Non-suspending function object: each call passes the held scope and the block from
 * confirmPreviewBlock to launchBindingAction.
 */
package com.pelvania.mobile.binding

import kotlinx.coroutines.CoroutineScope

internal class ConfirmPreviewAction(
    private val viewModel: RelationshipBindingViewModel,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        launchBindingAction(scope, confirmPreviewBlock(viewModel))
    }
}
