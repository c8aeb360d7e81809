package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class GetBusyStatusJsonCall internal constructor(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    internal suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, spaceId: String): String {
        // Unlike the mediator calls, the path does not use spaceId; the space id is passed only
        // into the relationship headers.
        val path = canonicalBusyStatusPath()
        return apiClient.getAuthorizedJson(
            snapshot,
            path,
            appMirrorStore.fromContextRelationshipHeaders(spaceId),
        )
    }
}
