package com.pelvania.mobile.chat

/** Stable LazyColumn key for each display row. */
internal object ChatDisplayRowKey : (Int, PairChatDisplayRow) -> Any {
    /**
     * The index is ignored, so a row keeps its key when others shift.
     */
    override fun invoke(_index: Int, item: PairChatDisplayRow): Any =
        chatDisplayRowStableKey(item)
}
