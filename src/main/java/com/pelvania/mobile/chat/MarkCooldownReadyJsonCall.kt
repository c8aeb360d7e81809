/*
 * Tells the server that the caller is ready to end a mediator cooldown session, returning the raw
 * response text.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class MarkCooldownReadyJsonCall internal constructor(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    internal suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, sessionId: String): String {
        val path = "/mediator-cooldown-sessions/${PairChatSkillRepository.encodePathSegment(sessionId)}/ready-to-end"
        // The POST sends an empty JSON object, so the only input is the session id in the path.
        return apiClient.postAuthorizedJson(snapshot, path, "{}", appMirrorStore.fromContextRelationshipHeaders())
    }
}
