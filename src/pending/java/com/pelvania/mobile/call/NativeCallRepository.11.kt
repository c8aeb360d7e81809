package com.pelvania.mobile.call

class NativeCallRepository(
  private val stateStore: NativeCallStateStore,
  private val device: NativeCallDeviceController,
  private val signaling: NativeCallSignalingGateway,
  private val rtc: NativeCallRtcGateway,
  private val receiver: String,
  private val localUserId: String? = null,
  private val initiateCurrentDevice: Boolean = false,
  private val currentDeviceId: String? = null,
  private val canInitiate: Boolean = true,
  private val initiateDisabledReason: String = "missing-current-device",
  private val initiateCallLogSaver: ((state: NativeCallState) -> NativeCallState)? = null,
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  private val stateLock = Any()
  private var lifecycleGeneration = 0L
  private val stateReader = stateReader@{
    synchronized(stateLock) {
      // Only the store read holds the lock; sanitizing runs after the lock is released.
      stateStore.current() ?: return@stateReader null
    }.sanitizeOperatorCallState()
  }
  private val roomActiveReader = roomActiveReader@{
    synchronized(stateLock) {
      stateStore.roomActive()
    }
  }
  internal val setRemoteVideoEnabledCall: suspend (Boolean) -> Unit =
    { enabled -> rtc.setRemoteVideoEnabled(enabled) }

  // Turning the camera on needs a video call; turning it off downgrades the call to voice.
  // If the RTC side fails, the previous state is restored and the error is rethrown.
  suspend fun setCameraEnabled(enabled: Boolean): NativeCallState {
      val current = stateReader() ?:
        throw IllegalStateException("Call state is unavailable.")
      // Captured before any suspension so that each later save or RTC call can be skipped if
      // another lifecycle began while this one was waiting.
      val generation = currentLifecycleGeneration()
      if (current.cameraEnabled == enabled) return current
      if (enabled && !isNativeCallVideoMediaMode(current.mediaMode)) {
        throw IllegalStateException("当前通话已切为语音，如需视频请挂断后重新发起。")
      }
      if (!enabled) return downgradeToVoiceMode()
      val next = current.copy(
        cameraEnabled = enabled,
        mediaMode = promoteNativeCallMediaModeToVideo(current.mediaMode),
        updatedAt = clock(),
      )
      // Every mutation below only proceeds if a new lifecycle has not started meanwhile.
      if (!saveLifecycleStateIfCurrent(next, generation)) return currentStateOrIdle()
      if (current.status == "joined" || roomActiveReader()) {
        try {
          // A null result means the lifecycle changed, so the newer state is returned instead of
          // next.
          runRtcControlIfCurrent(current, generation) {
            setRemoteVideoEnabledCall(enabled)
          } ?: return currentStateOrIdle()
        } catch (throwable: Throwable) {
          saveLifecycleStateIfCurrent(current, generation)
          // A failure while rolling back is swallowed so that the caller gets the original RTC
          // error.
          runCatching {
            runRtcControlIfCurrent(current, generation) {
              // The camera goes back to the default for the old media mode, not to the previous
              // flag.
              setRemoteVideoEnabledCall(defaultCameraEnabled(current.mediaMode))
            }
          }
          throw throwable
        }
      } else {
        // Outside an active room the RTC side is still primed with the new mode's default camera
        // setting.
        runRtcControlIfCurrent(current, generation) {
          setRemoteVideoEnabledCall(defaultCameraEnabled(next.mediaMode))
        } ?: return currentStateOrIdle()
      }
      return next
  }

}
