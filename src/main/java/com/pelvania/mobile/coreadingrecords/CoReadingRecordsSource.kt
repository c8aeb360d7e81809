package com.pelvania.mobile.coreadingrecords

fun interface CoReadingRecordsSource {
    suspend fun load(): List<CoReadingRecord>

    /**
     * Default scans the full load and returns null when no record matches.
     */
    suspend fun loadRecord(recordId: String): CoReadingRecord? =
        load().firstOrNull { it.id == recordId }

    /**
     * Returns one page for a tab/category/cursor request.
     * The default synthesizes a single page from [load].
     */
    suspend fun loadPage(query: CoReadingRecordsQuery): CoReadingRecordsPage {
        // The query is ignored; every record comes back in this single page.
        val records = load()
        return CoReadingRecordsPage(records, false, null)
    }

    /**
     * The default fails as unsupported; sources that can remove records override this.
     */
    suspend fun removeRecord(recordId: String) {
        unsupported("removeRecord")
    }
}
