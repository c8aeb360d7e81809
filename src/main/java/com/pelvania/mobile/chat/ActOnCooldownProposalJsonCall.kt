/*
 * Posts one action on a mediator cooldown proposal and returns the raw response text. The proposal
 * id is path-encoded and the action goes into a one-field JSON body. The mirror store's
 * relationship headers are sent with the authorized call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore

internal class ActOnCooldownProposalJsonCall internal constructor(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    internal suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, proposalId: String, action: String): String {
        // action is quoted as a string without checking it against any allowed set.
        val path = "/mediator-cooldown-proposals/${PairChatSkillRepository.encodePathSegment(proposalId)}/actions"
        val body = simpleJsonObject("action" to simpleJsonString(action))
        return apiClient.postAuthorizedJson(snapshot, path, body, appMirrorStore.fromContextRelationshipHeaders())
    }
}
