/*
 * Enumerates the playback states a co-reading record can be in.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingRecordPlaybackStatus {
    IDLE,
    HYDRATING_DETAIL,
    PREPARING,
    PLAYING,
    PAUSED,
    FAILED,
    UNAVAILABLE,
}
