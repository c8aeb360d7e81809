/*
 * A one-argument callback that passes each remark string unchanged to updateCounterpartyRemark on
 * the held view model.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal class UpdateCounterpartyRemarkReference(
    private val receiver: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(remark: String) {
        receiver.updateCounterpartyRemark(remark)
    }
}
