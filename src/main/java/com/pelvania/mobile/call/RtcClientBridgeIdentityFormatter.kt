/*
 * Formats a participant as its identity text, or the literal "null" when identity is absent.
 */
package com.pelvania.mobile.call

import io.livekit.android.room.participant.Participant

private object RtcClientBridgeIdentityFormatter : (Participant) -> CharSequence {
    override fun invoke(participant: Participant): CharSequence {
        return participant.identity?.toString() ?: "null"
    }
}
