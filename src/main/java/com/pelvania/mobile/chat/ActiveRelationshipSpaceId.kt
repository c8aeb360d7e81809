/*
 * Reads the mirror store afresh on every call and returns its active relationship space id, or
 * null when there is none.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.mirror.AppMirrorStore

private class ActiveRelationshipSpaceId(
    private val appMirrorStore: AppMirrorStore,
) : () -> String? {
    override fun invoke(): String? =
        appMirrorStore.read().activeRelationshipSpaceIdOrNull()
}
