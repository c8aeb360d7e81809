/*
 * Orders upload tasks by createdAtEpochMs ascending, oldest creation first.
 */
package com.pelvania.mobile.records

class RebuildCreatedAtComparator : Comparator<LocalUploadTask> {
    override fun compare(o1: LocalUploadTask, o2: LocalUploadTask): Int = compareValues(o1.createdAtEpochMs, o2.createdAtEpochMs)
}
