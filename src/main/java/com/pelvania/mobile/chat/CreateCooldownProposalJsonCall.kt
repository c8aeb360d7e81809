/*
 * Posts a cooldown proposal for one message thread's mediator, with a person_requested source and
 * a minute count, and returns the server's reply as a raw string.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore

internal class CreateCooldownProposalJsonCall internal constructor(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    internal suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, threadId: String, minutes: Int): String {
        val path = "/message-threads/${PairChatSkillRepository.encodePathSegment(threadId)}/mediator/cooldown-proposals"
        val body = simpleJsonObject(
            "source" to simpleJsonString("person_requested"),
            "durationMinutes" to minutes.toString(),
        )
        return apiClient.postAuthorizedJson(snapshot, path, body, appMirrorStore.fromContextRelationshipHeaders())
    }
}
