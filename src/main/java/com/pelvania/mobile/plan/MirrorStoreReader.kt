/*
 * Reads the current app mirror snapshot from the store each time it is invoked.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class MirrorStoreReader(private val store: AppMirrorStore) : () -> AppMirrorSnapshot {
    override fun invoke(): AppMirrorSnapshot = store.read()
}
