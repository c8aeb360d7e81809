/*
 * Derives a list item key from an index and that index's lyric text.
 */
package com.pelvania.mobile.chat

internal class SoloCoReadingLyricsItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
