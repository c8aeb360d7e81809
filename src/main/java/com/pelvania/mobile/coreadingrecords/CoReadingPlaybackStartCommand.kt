/*
 * Routes for a start intent; REJECT stops the service only without an active record.
 */
package com.pelvania.mobile.coreadingrecords

internal enum class CoReadingPlaybackStartCommand {
    PLAY_REQUEST,
    RESUME,
    PAUSE,
    SKIP_BACK,
    SKIP_FORWARD,
    SEEK,
    STOP,
    REJECT
}
