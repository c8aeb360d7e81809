/*
 * Suspending step that forwards straight to the model's cancelPendingInvitation.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal suspend fun runCancelPendingInvitation(model: RelationshipBindingViewModel) {
    model.cancelPendingInvitation()
}
