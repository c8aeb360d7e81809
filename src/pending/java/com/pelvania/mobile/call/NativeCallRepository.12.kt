package com.pelvania.mobile.call

/**
 * Call-state repository whose writes are checked against the lifecycle generation read at the
 * start of each method, so a result from an older call does not overwrite a newer one.
 */
internal class NativeCallRepository(
    private val stateReader: () -> NativeCallState?,
    private val stateWriter: (NativeCallState?) -> Unit,
    private val roomActiveReader: () -> Boolean,
    private val createLiveKitTokenCall: suspend (String) -> NativeLiveKitTokenResponse,
    private val connectRoomCall: suspend (NativeRtcJoinRequest) -> Unit,
    private val setMicEnabledCall: suspend (Boolean) -> Unit,
    private val setSpeakerEnabledCall: suspend (Boolean) -> Boolean,
    private val setRemoteVideoEnabledCall: suspend (Boolean) -> Unit,
    private val setCameraEnabledCall: suspend (Boolean) -> Unit,
    private val flipCameraCall: suspend () -> Unit,
    private val startAgentVoiceCall: suspend (String, String, String?, String?) -> NativeCallStartResponse,
    private val wakeCallCall: suspend (NativeCallWakeRequestDto) -> NativeCallStartResponse,
    private val declineCallCall: suspend (String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val nativeStateStore: NativeCallStateStore? = null,
    private val selectAudioRouteCall: suspend (String) -> Boolean = { false },
    private val bluetoothAudioRoutesReader: () -> List<NativeBluetoothAudioRoute> = { emptyList() },
    private val audioRouteWriter: (NativeAudioRoute) -> Unit = {},
    private val connectivityCheckRoomReader: () -> NativeRtcRoom? = { null },
    private val connectivityCheckTokenCall: suspend (String) -> NativeLiveKitTokenResponse = { roomId ->
        createLiveKitTokenCall(roomId)
    },
    private val connectivityCheckRoomConnectCall: suspend (NativeRoom, String) -> Unit = { _, _ -> },
    private val connectivityCheckRoomDisconnectCall: suspend () -> Unit = {},
    private val connectivityCheckRoomReleaseCall: suspend () -> Unit = {},
    private val callConnectivityCheckRecorder: (NativeCallConnectivityCheckeredEvent) -> Unit = {},
) {

    suspend fun downgradeToVoiceMode(): NativeCallState {
        val previous = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        val expectedGeneration = currentLifecycleGeneration()
        val next = previous.copy(
            mediaMode = demoteNativeCallMediaModeToVoice(previous.mediaMode),
            cameraEnabled = false,
            connectedAtMillis = clock(),
        )
        if (next == previous) {
            return previous
        }
        // State is saved before the RTC calls so it can be rolled back if they fail; if the save
        // is refused, the newer state is returned instead.
        if (!saveLifecycleStateIfCurrent(next, expectedGeneration)) {
            return currentStateOrIdle()
        }
        val applied = if (previous.status == "joined" || roomActiveReader()) {
            try {
                runRtcControlIfCurrent(previous, expectedGeneration) {
                    setRemoteVideoEnabledCall(false)
                    // The camera is only switched off when it was on.
                    if (previous.cameraEnabled) {
                        setCameraEnabledCall(false)
                    }
                }
            } catch (error: Throwable) {
                // Roll back to the previous state and try to restore remote video before rethrowing.
                saveLifecycleStateIfCurrent(previous, expectedGeneration)
                // runCatching keeps a failed restore from hiding the original error.
                runCatching {
                    runRtcControlIfCurrent(previous, expectedGeneration) {
                        setRemoteVideoEnabledCall(defaultCameraEnabled(previous.mediaMode))
                    }
                }
                throw error
            }
        } else {
            // Outside a room only remote video is disabled, with no rollback on failure.
            runRtcControlIfCurrent(previous, expectedGeneration) {
                setRemoteVideoEnabledCall(false)
            }
        }
        // A null result from runRtcControlIfCurrent means the call moved on meanwhile, so the
        // current state wins.
        if (applied == null) {
            return currentStateOrIdle()
        }
        return next
    }

    suspend fun setSpeakerEnabled(enabled: Boolean): NativeCallState {
        val previous = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        val expectedGeneration = currentLifecycleGeneration()
        // In a room, the stored value is what the RTC layer reports, which may differ from the
        // request; otherwise the request is stored as is.
        val applied = if (previous.status == "joined" || roomActiveReader()) {
            runRtcControlIfCurrent(previous, expectedGeneration) {
                setSpeakerEnabledCall(enabled)
            } ?: return currentStateOrIdle()
        } else {
            enabled
        }
        // Nothing is saved when unchanged, so connectedAtMillis is not bumped.
        if (previous.speakerEnabled == applied) {
            return previous
        }
        val next = previous.copy(speakerEnabled = applied, connectedAtMillis = clock())
        return if (saveLifecycleStateIfCurrent(next, expectedGeneration)) next else currentStateOrIdle()
    }

    suspend fun selectAudioRoute(routeId: String): NativeCallState {
        val previous = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        val expectedGeneration = currentLifecycleGeneration()
        val normalizedRouteId = routeId.trim()
        // A blank or whitespace-only id is ignored.
        if (normalizedRouteId.isEmpty()) {
            return previous
        }
        val applied = if (previous.status == "joined" || roomActiveReader()) {
            runRtcControlIfCurrent(previous, expectedGeneration) {
                selectAudioRouteCall(normalizedRouteId)
            } ?: return currentStateOrIdle()
        } else {
            // Outside a room only a SPEAKER route turns speaker on; any other route type gives
            // false.
            nativeRtcAudioRouteTypeForId(normalizedRouteId) == NativeRtcAudioRouteType.SPEAKER
        }
        if (previous.speakerEnabled == applied) {
            return previous
        }
        val next = previous.copy(speakerEnabled = applied, connectedAtMillis = clock())
        return if (saveLifecycleStateIfCurrent(next, expectedGeneration)) next else currentStateOrIdle()
    }

}
