/*
 * Reacts to each LiveKit room event by logging it, calling the matching RtcClientBridge hooks for
 * remote tracks, and then resynchronizing the bridge's RTC state. emit works in two passes: a when
 * over the event type does the per-event work and yields whether a resync is needed, then a second
 * when picks how synchronizeRtcState is called. A disconnect is handed to the bridge and skips the
 * resync, while event types not listed are dropped with no log and no resync. Flow collection
 * calls emit one event at a time, so the work for one event finishes before the next starts.
 */
package com.pelvania.mobile.call

import android.util.Log
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.FlowCollector

/**
 * Log tag for every message this collector writes; it is private to this file.
 */
private const val TAG = "RtcClientBridge"

/**
 * Holds one bridge and the room it watches; every bridge call below passes this same room, so one
 * collector serves exactly one room.
 */
internal class RoomEventCollector(
    private val bridge: RtcClientBridge,
    private val activeRoom: Room,
) : FlowCollector<RoomEvent> {
    /**
     * Called once per room event; the event's side effects run before synchronizeRtcState is
     * called for that same event.
     */
    override suspend fun emit(event: RoomEvent) {
        // True for every handled event except Disconnected; also false for any event type that no
        // branch below matches.
        val shouldResync =
            when (event) {
                is RoomEvent.Connected -> {
                    // Connection state changes do no per-event work and only flag a resync; the
                    // second when handles Reconnecting differently.
                    Log.d(TAG, "room event Connected")
                    true
                }

                is RoomEvent.Reconnected -> {
                    Log.d(TAG, "room event Reconnected")
                    true
                }

                is RoomEvent.Reconnecting -> {
                    Log.d(TAG, "room event Reconnecting")
                    true
                }

                is RoomEvent.Disconnected -> {
                    Log.d(TAG, "room event Disconnected")
                    // The bridge's disconnect handler runs and the branch returns false, so no
                    // resync follows for this event.
                    bridge.handleUnexpectedDisconnect(activeRoom)
                    false
                }

                is RoomEvent.ParticipantConnected -> {
                    Log.d(
                        TAG,
                        "room event ParticipantConnected sid=${event.participant.sid} identity=${event.participant.identity ?: "null"}",
                    )
                    // For a newly joined remote participant, the order is: apply the video quality
                    // policy, force subscription to its tracks, then schedule room-wide
                    // subscription retries.
                    bridge.applyRemoteVideoQualityPolicy(activeRoom, event.participant, "participantConnected")
                    bridge.forceRemoteTrackSubscriptions(
                        participant = event.participant,
                        reason = "participantConnected",
                    )
                    bridge.scheduleRemoteSubscriptionRetries(activeRoom, reason = "participantConnected")
                    val changed = true
                    changed
                }

                is RoomEvent.ParticipantDisconnected -> {
                    Log.d(
                        TAG,
                        "room event ParticipantDisconnected sid=${event.participant.sid} identity=${event.participant.identity ?: "null"}",
                    )
                    true
                }

                is RoomEvent.TrackPublished -> {
                    Log.d(
                        TAG,
                        "room event TrackPublished participant=${event.participant.identity ?: "null"} source=${event.publication.source} sid=${event.publication.sid} subscribed=${event.publication.subscribed} trackPresent=${event.publication.track != null}",
                    )
                    // Safe casts: a publish by the local participant, or a non-remote publication,
                    // yields null and skips the subscription work, but the event still resyncs.
                    val remoteParticipant = event.participant as? RemoteParticipant
                    val remotePublication = event.publication as? RemoteTrackPublication
                    if (remoteParticipant != null && remotePublication != null) {
                        bridge.applyRemoteVideoQualityPolicy(activeRoom, remoteParticipant, "trackPublished")
                        bridge.forceRemoteTrackSubscription(remoteParticipant, remotePublication, "trackPublished")
                        bridge.scheduleRemoteSubscriptionRetries(activeRoom, reason = "trackPublished")
                    }
                    true
                }

                is RoomEvent.TrackSubscribed -> {
                    // Only remote audio tracks get playback preparation; subscribed video or other
                    // track types are only logged.
                    val remoteAudioTrack = event.track as? RemoteAudioTrack
                    Log.d(
                        TAG,
                        "room event TrackSubscribed participant=${event.participant.identity ?: "null"} source=${event.publication.source} sid=${event.publication.sid} track=${event.track::class.java.simpleName}",
                    )
                    if (remoteAudioTrack != null) {
                        bridge.prepareRemoteAudioPlayback(activeRoom, remoteAudioTrack, "trackSubscribed")
                    }
                    true
                }

                is RoomEvent.LocalTrackSubscribed -> {
                    Log.d(
                        TAG,
                        "room event LocalTrackSubscribed participant=${event.participant.identity ?: "null"} source=${event.publication.source} sid=${event.publication.sid}",
                    )
                    true
                }

                is RoomEvent.TrackSubscriptionFailed -> {
                    // Logged at error level with the exception attached; recovery here relies on
                    // the scheduled retries, not on a direct resubscribe.
                    Log.e(
                        TAG,
                        "room event TrackSubscriptionFailed participant=${event.participant.identity ?: "null"} sid=${event.sid}",
                        event.exception,
                    )
                    bridge.scheduleRemoteSubscriptionRetries(activeRoom, reason = "trackSubscriptionFailed")
                    true
                }

                is RoomEvent.TrackSubscriptionPermissionChanged -> {
                    Log.d(
                        TAG,
                        "room event TrackSubscriptionPermissionChanged participant=${event.participant.identity ?: "null"} source=${event.trackPublication.source} sid=${event.trackPublication.sid} allowed=${event.subscriptionAllowed} subscribed=${event.trackPublication.subscribed}",
                    )
                    // Only a granted permission triggers a forced subscribe and retries; a revoked
                    // one is only logged, yet it still leads to a resync.
                    if (event.subscriptionAllowed) {
                        bridge.forceRemoteTrackSubscription(
                            participant = event.participant,
                            publication = event.trackPublication,
                            reason = "subscriptionPermissionChanged",
                        )
                        bridge.scheduleRemoteSubscriptionRetries(activeRoom, reason = "subscriptionPermissionChanged")
                    }
                    true
                }

                is RoomEvent.TrackUnsubscribed -> {
                    Log.d(
                        TAG,
                        "room event TrackUnsubscribed participant=${event.participant.identity ?: "null"} source=${event.publications.source} sid=${event.publications.sid}",
                    )
                    // An unsubscribe schedules room-wide retries without forcing this particular
                    // publication back.
                    bridge.scheduleRemoteSubscriptionRetries(activeRoom, reason = "trackUnsubscribed")
                    true
                }

                is RoomEvent.TrackUnpublished -> {
                    Log.d(
                        TAG,
                        "room event TrackUnpublished participant=${event.participant.identity ?: "null"} source=${event.publication.source} sid=${event.publication.sid} trackPresent=${event.publication.track != null}",
                    )
                    // Only a remote camera unpublish notifies the bridge; local tracks and other
                    // sources such as the microphone are only logged.
                    if (event.participant is RemoteParticipant && event.publication.source == Track.Source.CAMERA) {
                        // runCatching keeps a failing callback from escaping emit; the error is
                        // logged and the resync below still runs.
                        runCatching { bridge.onRemoteCameraDisabled() }
                            .onFailure { callbackError ->
                                Log.e(TAG, "remote camera disable callback failed on TrackUnpublished", callbackError)
                            }
                    }
                    true
                }

                is RoomEvent.TrackMuted -> {
                    Log.d(
                        TAG,
                        "room event TrackMuted participant=${event.participant.identity ?: "null"} source=${event.publication.source} sid=${event.publication.sid}",
                    )
                    // Uses the same remote-camera check as TrackUnpublished, so muting and
                    // unpublishing a remote camera both reach onRemoteCameraDisabled.
                    if (event.participant is RemoteParticipant && event.publication.source == Track.Source.CAMERA) {
                        runCatching { bridge.onRemoteCameraDisabled() }
                            .onFailure { callbackError ->
                                Log.e(TAG, "remote camera disable callback failed on TrackMuted", callbackError)
                            }
                    }
                    true
                }

                is RoomEvent.TrackUnmuted -> {
                    Log.d(
                        TAG,
                        "room event TrackUnmuted participant=${event.participant.identity ?: "null"} source=${event.publication.source} sid=${event.publication.sid}",
                    )
                    // Unmute has no matching camera-enabled callback here; it only logs and
                    // resyncs.
                    true
                }

                is RoomEvent.ConnectionQualityChanged -> {
                    Log.d(
                        TAG,
                        "room event ConnectionQualityChanged participant=${event.participant.identity ?: "null"} quality=${event.quality}",
                    )
                    // Only a remote participant's quality is stored on the bridge; local quality
                    // changes are logged and resynced but not stored.
                    val remoteParticipant = event.participant as? RemoteParticipant
                    if (remoteParticipant != null) {
                        // A single field is overwritten on each change, so with several remote
                        // participants it holds whichever one reported last.
                        bridge.remoteConnectionQuality = event.quality
                        // The policy is scheduled here rather than applied directly, unlike the
                        // participantConnected and trackPublished paths.
                        bridge.scheduleRemoteVideoQualityPolicy(activeRoom, remoteParticipant, "connectionQualityChanged")
                    }
                    true
                }

                is RoomEvent.ActiveSpeakersChanged -> {
                    // Builds a comma-separated list such as "a:true, null:false", printing a
                    // missing identity as null.
                    val activeSpeakerIdentities =
                        event.speakers.joinToString {
                            "${it.identity ?: "null"}:${it.isSpeaking}"
                        }
                    Log.d(TAG, "room event ActiveSpeakersChanged speakers=$activeSpeakerIdentities")
                    true
                }

                else -> false
            }

        // The resync runs after the per-event work, and only for events whose branch returned
        // true.
        if (shouldResync) {
            // Connection and participant join/leave events use synchronizeRtcState's default
            // arguments, and Reconnecting passes false as the second argument. For example, a
            // remote camera TrackMuted falls through to the last branch and passes whatever
            // shouldBumpVideoTrackRevision returns for that event.
            when (event) {
                is RoomEvent.Connected,
                is RoomEvent.Reconnected,
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected,
                -> bridge.synchronizeRtcState(activeRoom)

                is RoomEvent.Reconnecting -> bridge.synchronizeRtcState(activeRoom, false)

                // Track and speaker changes may require a new video track revision.
                else ->
                    bridge.synchronizeRtcState(
                        activeRoom,
                        bumpVideoTrackRevision = bridge.shouldBumpVideoTrackRevision(event),
                    )
            }
        }
    }
}
