/*
 * Returns the active relationship space id from a new mirror store read on every call, passing
 * null through.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.mirror.AppMirrorStore

internal class ActiveRelationshipSpaceIdReader(
    private val appMirrorStore: AppMirrorStore,
) : () -> String? {
    override fun invoke(): String? = appMirrorStore.read().activeRelationshipSpaceIdOrNull()
}
