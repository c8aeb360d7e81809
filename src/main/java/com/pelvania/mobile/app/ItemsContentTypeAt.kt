/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package com.pelvania.mobile.app

internal class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
