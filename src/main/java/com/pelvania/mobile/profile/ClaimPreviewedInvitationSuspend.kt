/*
 * Suspending step that forwards straight to the model's claimPreviewedInvitation.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal suspend fun runClaimPreviewedInvitation(model: RelationshipBindingViewModel) {
    model.claimPreviewedInvitation()
}
