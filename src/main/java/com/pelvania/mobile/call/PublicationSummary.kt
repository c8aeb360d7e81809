/*
 * Formats a remote track publication as one line showing its source, subscription, track presence
 * and permission.
 */
package com.pelvania.mobile.call

import io.livekit.android.room.track.RemoteTrackPublication

internal val publicationSummary: (RemoteTrackPublication) -> CharSequence = { publication ->
    "${publication.source}:sub=${publication.subscribed}:track=${publication.track != null}:allowed=${publication.subscriptionAllowed}"
}
