/*
 * Invoking it passes only the held invitation's invitationId to onReject.
 */
package com.pelvania.mobile.plan

class PelvaniaContractInvitationRejectAction(
    val onReject: (String) -> Unit,
    val invitation: PelvaniaContractDuoInvitation,
) : Function0<Unit> {
    override fun invoke() {
        onReject(invitation.invitationId)
    }
}
