/*
 * Suspending step that forwards straight to the model's refreshPendingInvitationStatus, adding
 * nothing.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal suspend fun runRefreshPendingInvitationStatus(model: RelationshipBindingViewModel) {
    model.refreshPendingInvitationStatus()
}
