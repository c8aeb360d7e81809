/*
 * Orders upload tasks by the wrapped comparator and breaks its ties by comparing taskId values.
 */
package com.pelvania.mobile.records

class HydrateTaskIdComparator(
    private val previous: Comparator<LocalUploadTask>,
) : Comparator<LocalUploadTask> {
    override fun compare(o1: LocalUploadTask, o2: LocalUploadTask): Int = previous.compare(o1, o2).let {
        if (it == 0) compareValues(o1.taskId, o2.taskId) else it
    }
}
