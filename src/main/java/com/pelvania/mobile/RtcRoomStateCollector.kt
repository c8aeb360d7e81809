/*
 * Handles each emitted RTC room state on the UI thread. It resets MainActivity's recovery job and
 * attempt counter when the call leaves precall or the room connects, may mark the counterpart
 * connected, and refreshes the call view model on every emission.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeRtcRoomState
import com.pelvania.mobile.call.shouldMarkCounterpartConnectedFromRtc

import kotlinx.coroutines.flow.FlowCollector

internal class RtcRoomStateCollector(private val activity: MainActivity) : FlowCollector<NativeRtcRoomState> {
    override suspend fun emit(state: NativeRtcRoomState) {
        activity.runOnUiThread {
            val callStatus = if (activity.nativeCallRepository != null) {
                activity.nativeCallRepository!!.readState()?.status
            } else null
            // Only the connecting and joined statuses count as precall. A missing repository or
            // state gives null, which also ends recovery and zeroes the count.
            val inPrecall = callStatus == "connecting" || callStatus == "joined"
            if (!inPrecall) {
                activity.rtcRecoveryJob?.cancel()
                activity.rtcRecoveryJob = null
                activity.rtcRecoveryAttemptCount = 0
            }

            if (state.roomConnected) {
                activity.rtcRecoveryJob?.cancel()
                activity.rtcRecoveryJob = null
                val callStateIfAny = if (activity.nativeCallRepository != null) {
                    activity.nativeCallRepository!!.readState()
                } else null
                if (shouldMarkCounterpartConnectedFromRtc(callStateIfAny, state)) {
                    activity.nativeCallViewModel.markCounterpartConnected()
                }
            }

            // With no remote participant, audio or video, the attempt counter is kept. Any remote
            // presence resets it, and subscribed video also promotes the call to video.
            if (!state.remoteParticipantConnected && !state.remoteAudioSubscribed && !state.remoteVideoSubscribed) {
                activity.nativeCallViewModel.refresh()
            } else {
                if (state.remoteVideoSubscribed) {
                    activity.nativeCallViewModel.promoteToVideoExperience()
                }
                activity.rtcRecoveryAttemptCount = 0
                activity.nativeCallViewModel.refresh()
            }
        }
    }
}
