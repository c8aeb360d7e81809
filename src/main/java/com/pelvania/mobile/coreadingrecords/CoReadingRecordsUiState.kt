/*
 * Holds the records screen's list, paging, playback, detail, deletion and error state as one
 * immutable value, starting in loading; the getters below derive from records on each read.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingRecordsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val records: List<CoReadingRecord> = emptyList(),
    val categoryLabels: Map<CoReadingRecordsCategoryFilter, String> = emptyMap(),
    val selectedTab: CoReadingRecordsTab = CoReadingRecordsTab.ALL,
    val playingRecordId: String? = null,
    val playbackStatus: CoReadingRecordPlaybackStatus = CoReadingRecordPlaybackStatus.IDLE,
    val playbackErrorMessage: String? = null,
    val otherUserGender: CoReadingRecordGender? = null,
    val selectedRecordId: String? = null,
    val detailLoadingRecordId: String? = null,
    val detailErrorMessage: String? = null,
    val detailPlaybackPositionMs: Long = 0,
    val deletingRecordId: String? = null,
    val errorMessage: String? = null,
    val deepLinkMissingRecordId: String? = null
) {
    /**
     * Returns every record unchanged; selectedTab does not filter it here.
     */
    val visibleRecords: List<CoReadingRecord>
        get() = records

    /**
     * Null when selectedRecordId is null or matches no loaded record, such as after that record
     * leaves the list.
     */
    val selectedRecord: CoReadingRecord?
        get() = records.firstOrNull { it.id == selectedRecordId }

    /**
     * Rebuilt on every access, so each read calls buildCoReadingRecordsTabs again.
     */
    val tabs: List<CoReadingRecordsTabModel>
        get() = buildCoReadingRecordsTabs(
            records = records,
            categoryLabels = categoryLabels,
            otherUserGender = otherUserGender
        )
}
