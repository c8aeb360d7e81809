/*
 * Adds a single list row holding the invitation card and passes the accept and reject callbacks
 * through unchanged.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyListScope

internal fun PelvaniaContractInvitationItem(
    invitation: PelvaniaContractDuoInvitation,
    onAcceptInvitation: (String) -> Unit,
    onRejectInvitation: (String) -> Unit,
    onOpenTask: (String) -> Unit,
): LazyListScope.() -> Unit =
    {
        item {
            // Opening does nothing when the invitation has no taskId; otherwise that id goes to
            // onOpenTask.
            PelvaniaContractInvitationCard(
                invitation = invitation,
                onAccept = onAcceptInvitation,
                onReject = onRejectInvitation,
                onOpenTask = { invitation.taskId?.let(onOpenTask) },
            )
        }
    }
