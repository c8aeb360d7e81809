/*
 * Reads the active relationship space id from the app mirror snapshot, or null if it yields none.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.mirror.AppMirrorStore

internal class PairChatCurrentSpaceIdReader internal constructor(
    private val appMirrorStore: AppMirrorStore,
) {
    internal operator fun invoke(): String? = appMirrorStore.read().activeRelationshipSpaceIdOrNull()
}
