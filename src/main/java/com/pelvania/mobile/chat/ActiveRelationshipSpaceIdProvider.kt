/*
 * Returns the active relationship space id from a fresh mirror-store read on each call, or null.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.mirror.AppMirrorStore

class ActiveRelationshipSpaceIdProvider(
    private val appMirrorStore: AppMirrorStore,
) {
    operator fun invoke(): String? = appMirrorStore.read()
        .activeRelationshipSpaceIdOrNull()
}
