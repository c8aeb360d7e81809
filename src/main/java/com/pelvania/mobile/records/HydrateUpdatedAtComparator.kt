/*
 * Orders upload tasks by updatedAtEpochMs ascending, so the earliest-updated task comes first.
 */
package com.pelvania.mobile.records

class HydrateUpdatedAtComparator : Comparator<LocalUploadTask> {
    override fun compare(o1: LocalUploadTask, o2: LocalUploadTask): Int = compareValues(o1.updatedAtEpochMs, o2.updatedAtEpochMs)
}
