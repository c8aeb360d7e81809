package com.pelvania.mobile.chat

internal class SoloCoReadingLyricsTypeKey(
    private val items: List<String>
) : (Int) -> Any {
    // Every lyric line shares the same content type.
    override fun invoke(index: Int): Any {
        // Read only so an out-of-range index throws, as the item key does.
        items[index]
        return "solo-co-reading-line"
    }
}
