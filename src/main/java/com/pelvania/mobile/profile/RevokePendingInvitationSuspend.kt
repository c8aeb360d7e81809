/*
 * Suspending step that forwards straight to the model's revokePendingInvitation.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal suspend fun runRevokePendingInvitation(model: RelationshipBindingViewModel) {
    model.revokePendingInvitation()
}
