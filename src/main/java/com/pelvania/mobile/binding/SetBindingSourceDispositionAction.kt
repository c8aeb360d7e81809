/*
 * Suspend function object holding one action string, passed unchanged to
 * setBindingSourceDisposition on every invocation.
 */
package com.pelvania.mobile.binding

internal class SetBindingSourceDispositionAction(
    private val viewModel: RelationshipBindingViewModel,
    private val action: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.setBindingSourceDisposition(action)
    }
}
