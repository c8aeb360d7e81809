/*
 * Predicate that matches items by itemId and, on a match, also removes the entry for that id from
 * the backend's debugCanonicalMomentRequestFingerprints.
 */
package com.pelvania.mobile.debug

private class CanonicalDeleteItemRemover(
    private val itemId: String,
) : (DebugJsonObject) -> Boolean {
    override fun invoke(item: DebugJsonObject): Boolean {
        val remove = item.optString("itemId") == itemId
        if (remove) NativeDebugMockBackend.debugCanonicalMomentRequestFingerprints.remove(itemId)
        return remove
    }

}
