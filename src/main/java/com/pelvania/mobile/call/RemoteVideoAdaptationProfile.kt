/*
 * Bundles the simulcast quality layer, requested dimensions and frame rate that are pushed to a
 * remote camera publication.
 */
package com.pelvania.mobile.call

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoQuality

data class RemoteVideoAdaptationProfile(
    val quality: VideoQuality,
    val dimensions: Track.Dimensions,
    val fps: Int,
)
