/*
 * Decides whether RTC room state alone justifies marking the counterpart connected. It requires a
 * known call in connecting or joined status and a connected room.
 */
package com.pelvania.mobile.call

fun shouldMarkCounterpartConnectedFromRtc(
    callState: NativeCallState?,
    rtcState: NativeRtcRoomState,
): Boolean {
    val resolvedCallState = callState ?: return false
    if (!rtcState.roomConnected) {
        return false
    }
    if (resolvedCallState.status != "connecting" && resolvedCallState.status != "joined") {
        return false
    }
    // Any remote participant or subscribed track is enough; otherwise
    // counterpartConnectedAtEpochMs=5 with joinedAtEpochMs=0 also gives true.
    return rtcState.remoteParticipantConnected ||
        rtcState.remoteAudioSubscribed ||
        rtcState.remoteVideoSubscribed ||
        (resolvedCallState.counterpartConnectedAtEpochMs > 0L && resolvedCallState.joinedAtEpochMs <= 0L)
}
