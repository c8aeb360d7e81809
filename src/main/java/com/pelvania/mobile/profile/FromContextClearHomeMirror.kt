/*
 * Adapts HomeMirrorStore.clear() into a no-argument Unit function for callers.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.home.HomeMirrorStore

internal class FromContextClearHomeMirror(
    private val store: HomeMirrorStore,
) : () -> Unit {
    override fun invoke() = store.clear()
}
