package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

/**
 * Reads the current mirror snapshot so that capturedLifeRelationshipSegmentId can derive the
 * relationship segment id of the monthly view.
 */
internal class MonthlyRelationshipReadSource(
    private val store: AppMirrorStore,
) : () -> AppMirrorSnapshot {
    /**
     * Each call returns the store's current snapshot; nothing is kept between calls.
     */
    override fun invoke(): AppMirrorSnapshot {
        return store.read()
    }
}
