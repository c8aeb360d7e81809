/*
 * Records one aftercare choice for a mediator aftercare session by posting it to that session's
 * choices endpoint, returning the raw response.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore

internal class UpdateAftercareChoiceJsonCall internal constructor(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    internal suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, sessionId: String, choice: String): String {
        val path = "/mediator-aftercare-sessions/${PairChatSkillRepository.encodePathSegment(sessionId)}/choices"
        // choice goes through simpleJsonString unchecked, so any caller text becomes the one
        // choice field.
        val body = simpleJsonObject("choice" to simpleJsonString(choice))
        return apiClient.postAuthorizedJson(snapshot, path, body, appMirrorStore.fromContextRelationshipHeaders())
    }
}
