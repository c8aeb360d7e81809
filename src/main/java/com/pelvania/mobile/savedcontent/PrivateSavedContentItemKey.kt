/*
 * Uses an item's id as its key, so keys are unique only if ids are unique.
 */
package com.pelvania.mobile.savedcontent

private object PrivateSavedContentItemKey : (PrivateSavedContentItem) -> Any {
    override fun invoke(item: PrivateSavedContentItem): Any {
        return item.id
    }
}
