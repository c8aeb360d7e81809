/*
 * Exposes selectOutgoingRelationshipType as a one-string callback that passes the chosen
 * relationship type to the binding view model.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

private class SelectOutgoingRelationshipType(
    private val viewModel: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(relationshipType: String) {
        viewModel.selectOutgoingRelationshipType(relationshipType)
    }
}
