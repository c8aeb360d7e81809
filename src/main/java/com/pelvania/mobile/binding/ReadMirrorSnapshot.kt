/*
 * Wraps AppMirrorStore as a no-argument function. Each call reads the store again, and the result
 * may be null.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

class ReadMirrorSnapshot(
    private val store: AppMirrorStore,
) : () -> AppMirrorSnapshot? {
    override fun invoke(): AppMirrorSnapshot? = store.read()
}
