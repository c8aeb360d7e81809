/*
 * Adapts AppMirrorStore.clear() into a no-argument Unit function for callers.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.mirror.AppMirrorStore

internal class FromContextClearAppMirror(
    private val store: AppMirrorStore,
) : () -> Unit {
    override fun invoke() = store.clear()
}
