/*
 * Adapts the model's type setter to a (String) -> Unit; unlike the action wrappers, it takes no
 * scope and calls the model directly.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal class SelectRelationshipTypeFunction(
    private val receiver: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(type: String) {
        receiver.selectRelationshipType(type)
    }
}
