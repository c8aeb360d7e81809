package com.pelvania.mobile.coreadingrecords

enum class CoReadingPlaybackSnapshotEffect {
    KEEP,
    PREPARING,
    PLAYING,
    PAUSED,
    FAILED,
    STOPPED
}
