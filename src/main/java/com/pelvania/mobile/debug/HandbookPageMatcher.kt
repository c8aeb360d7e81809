/*
 * Predicate matching a JSON page whose id string equals the given pageId.
 */
package com.pelvania.mobile.debug

private class HandbookPageMatcher(
    private val pageId: String,
) : (DebugJsonObject) -> Boolean {
    override fun invoke(it: DebugJsonObject): Boolean {
        return it.optString("id") == pageId
    }

}
