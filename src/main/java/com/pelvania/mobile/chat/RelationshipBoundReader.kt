/*
 * Returns the relationshipBound flag from a new mirror store read on every call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.mirror.AppMirrorStore

internal class RelationshipBoundReader(
    private val appMirrorStore: AppMirrorStore,
) : () -> Boolean {
    override fun invoke(): Boolean = appMirrorStore.read().relationshipBound
}
