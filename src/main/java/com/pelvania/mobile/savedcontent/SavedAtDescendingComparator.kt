/*
 * Orders saved items newest first by comparing the Instant each savedAt converts to, with right
 * and left swapped.
 */
package com.pelvania.mobile.savedcontent

/** 按 savedAt 降序排序。 */
class SavedAtDescendingComparator : Comparator<PrivateSavedContentItem> {
    override fun compare(
        left: PrivateSavedContentItem,
        right: PrivateSavedContentItem,
    ): Int {
        return compareValues(right.savedAt.privateSavedContentInstant(), left.savedAt.privateSavedContentInstant())
    }
}
