/*
 * A no-argument callback that calls requestUnpairConfirmation on the held view model each time it
 * is invoked.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal class RequestUnpairConfirmationReference(
    private val receiver: RelationshipBindingViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.requestUnpairConfirmation()
    }
}
