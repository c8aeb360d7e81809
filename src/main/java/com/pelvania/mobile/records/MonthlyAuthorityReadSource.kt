package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

/** Reads the current mirror snapshot for capturing the authority headers of the monthly view. */
internal class MonthlyAuthorityReadSource(
    private val store: AppMirrorStore,
) : () -> AppMirrorSnapshot {
    /**
     * Reads the store on every invocation; no snapshot is cached here.
     */
    override fun invoke(): AppMirrorSnapshot {
        return store.read()
    }
}
