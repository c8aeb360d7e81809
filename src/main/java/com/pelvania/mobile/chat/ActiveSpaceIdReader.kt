/*
 * Returns the mirror store's active space id on each call, mapping null to an empty string.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.mirror.AppMirrorStore

internal class ActiveSpaceIdReader(
    private val appMirrorStore: AppMirrorStore,
) : () -> String {
    override fun invoke(): String = appMirrorStore.read().activeSpaceId.orEmpty()
}
