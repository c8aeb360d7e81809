/*
 * Fetches the mediator state of one message thread through an authorized GET and returns the
 * response body as an unparsed string.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class GetMediatorSessionDetailJsonCall internal constructor(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    internal suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, threadId: String): String {
        // threadId is encoded as a single path segment before it is placed in the URL.
        val path = "/message-threads/${PairChatSkillRepository.encodePathSegment(threadId)}/mediator"
        return apiClient.getAuthorizedJson(snapshot, path, appMirrorStore.fromContextRelationshipHeaders())
    }
}
