/*
 * Turns a decision wheel participant into JSON object text, escaping its account id, display name
 * and avatar URL as JSON strings.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

private object DecisionWheelParticipantJson : (ChatDecisionWheelParticipant) -> CharSequence {
    override fun invoke(participant: ChatDecisionWheelParticipant): CharSequence {
        // A null field reaches simpleJsonObject as null, not as escaped text.
        return simpleJsonObject(
            "accountId" to participant.accountId?.simpleJsonString(),
            "displayName" to participant.displayName?.simpleJsonString(),
            "avatarUrl" to participant.avatarUrl?.simpleJsonString(),
        )
    }
}
