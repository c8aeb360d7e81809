/*
 * Invoking it passes only the held invitation's invitationId to onAccept.
 */
package com.pelvania.mobile.plan

class PelvaniaContractInvitationAcceptAction(
    val onAccept: (String) -> Unit,
    val invitation: PelvaniaContractDuoInvitation,
) : Function0<Unit> {
    override fun invoke() {
        onAccept(invitation.invitationId)
    }
}
