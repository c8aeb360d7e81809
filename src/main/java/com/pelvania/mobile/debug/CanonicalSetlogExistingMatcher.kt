/*
 * Predicate that matches an existing JSON item with the same itemId string as the captured item.
 */
package com.pelvania.mobile.debug

private class CanonicalSetlogExistingMatcher(
    private val item: DebugJsonObject,
) : (DebugJsonObject) -> Boolean {
    override fun invoke(existing: DebugJsonObject): Boolean {
        return existing.optString("itemId") == item.optString("itemId")
    }

}
