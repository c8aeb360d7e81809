/*
 * Forwards a relationship type string directly to the view model, with no coroutine launch.
 */
package com.pelvania.mobile.binding

internal class SelectRelationshipTypeRef(
    private val viewModel: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(type: String) {
        viewModel.selectRelationshipType(type)
    }
}
