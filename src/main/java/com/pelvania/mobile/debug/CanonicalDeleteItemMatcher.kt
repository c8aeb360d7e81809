/*
 * Predicate that matches a JSON item whose itemId string equals the given id.
 */
package com.pelvania.mobile.debug

private class CanonicalDeleteItemMatcher(
    private val itemId: String,
) : (DebugJsonObject) -> Boolean {
    override fun invoke(item: DebugJsonObject): Boolean {
        return item.optString("itemId") == itemId
    }

}
