/*
 * Holds a snapshot of a call screen's state and derives from it whether the screen shows, whether
 * video is staged, and its title and message text. The derived values are getters, so they are
 * recomputed from the fields on every read. Private helpers reduce the call state to two flags,
 * room active and counterpart connected, which the text rules combine with the status and with
 * whether a co-reading session exists.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSession

data class NativeCallUiState(
  val callState: NativeCallState? = null,
  val terminalReason: String? = null,
  val roomActive: Boolean = false,
  val actionInFlight: Boolean = false,
  val actionErrorMessage: String? = null,
  val coReadingSession: NativeCoReadingSession? = null,
  val counterpartDisplayName: String? = null,
  val counterpartAvatarUrl: String? = null,
  val showVideoSurface: Boolean = false,
  val recording: Boolean = false,
  val recordingStartLineIndex: Int = 0,
  val recordingAnchorEpochMs: Long? = null,
  val highlightedLineIndex: Int = 0,
  val coReadingPreviewClip: NativeCoReadingRecordedClip? = null,
  val coReadingProcessingMessage: String? = null,
  val coReadingResetAvailable: Boolean = false,
  val coReadingSpeedControlAvailable: Boolean = false,
  val coReadingContentSwitchAvailable: Boolean = false,
) {
  /**
   * False for a null state, a null timestamp or 0; only a positive timestamp counts as connected.
   */
  private val counterpartConnected: Boolean
    get() = callState?.counterpartConnectedAtEpochMs?.let { it > 0L } == true

  private val localRoomActive: Boolean
    get() = hasActiveNativeCallRoom(callState, roomActive)

  /**
   * A terminal reason or action error keeps the screen shown whatever the status, so an ended call
   * can still explain itself; otherwise only the four listed statuses present, and a null state
   * does not.
   */
  val shouldPresent: Boolean
    get() = terminalReason != null || actionErrorMessage != null || when (callState?.status) {
      "incoming", "outgoing", "connecting", "joined" -> true
      else -> false
    }

  /**
   * Both co-reading branches make the same check, so this needs the local room active and a video
   * experience.
   */
  val showVideoStage: Boolean
    get() = localRoomActive && if (coReadingSession != null) {
      callState.isVideoCallExperience()
    } else {
      callState.isVideoCallExperience()
    }

  val title: String
    get() = when {
      terminalReason == "handled_elsewhere" -> "通话已在其他设备接起"
      terminalReason?.contains("token", ignoreCase = true) == true -> "通话已失效"
      coReadingSession != null && callState?.status == "outgoing" -> "共读通话"
      coReadingSession != null && callState?.status == "connecting" && !localRoomActive -> "共读通话"
      coReadingSession != null && callState?.status == "joined" && !localRoomActive -> "共读通话"
      coReadingSession != null && callState?.status == "joined" && !counterpartConnected -> "共读通话"
      coReadingSession != null && callState?.status == "connecting" && localRoomActive -> "共读通话"
      callState?.status == "outgoing" -> "正在呼叫..."
      callState?.status == "connecting" && !localRoomActive -> "正在接通..."
      callState?.status == "joined" && !localRoomActive -> "正在恢复通话..."
      callState?.status == "joined" && !counterpartConnected -> "正在接通..."
      callState?.status == "connecting" && localRoomActive && callState.isVideoCallExperience() -> "视频通话"
      callState?.status == "connecting" && localRoomActive -> "语音通话"
      coReadingSession != null && callState?.status == "incoming" -> "共读通话"
      callState?.status == "incoming" -> "来电邀请"
      coReadingSession != null -> "共读通话"
      // Called without a safe call, so isVideoCallExperience takes a nullable receiver and a null
      // state reaches it.
      callState.isVideoCallExperience() -> "视频通话"
      else -> "语音通话"
    }

  val message: String
    get() = when {
      terminalReason == "handled_elsewhere" -> "这通电话已经在另一台设备上处理。"
      terminalReason?.contains("token", ignoreCase = true) == true -> "这通邀请已经失效，请回到最新邀请重新进入。"
      coReadingSession != null && callState?.status == "outgoing" -> "等待对方接听共读邀请。"
      coReadingSession != null && callState?.status == "connecting" && !localRoomActive -> "正在进入共读通话，请稍等一下。"
      coReadingSession != null && callState?.status == "joined" && !localRoomActive -> "共读通话连接暂时中断，正在恢复。"
      // Unlike the title rules, this ignores status: the room active with no counterpart matches
      // whenever no earlier rule did.
      coReadingSession != null && localRoomActive && !counterpartConnected -> "正在等待对方进入共读通话。"
      coReadingSession != null && callState?.status == "incoming" -> "在这台 Android 设备上接听共读邀请。"
      callState?.status == "outgoing" -> "等待对方接听。"
      callState?.status == "connecting" && !localRoomActive -> "正在进入通话，请稍等一下。"
      callState?.status == "joined" && !localRoomActive -> "通话连接暂时中断，正在恢复。"
      localRoomActive && !counterpartConnected -> "正在等待对方进入通话。"
      callState?.status == "incoming" -> "在这台 Android 设备上接听。"
      coReadingSession != null -> "跟着高亮位置一起读，可以随时暂停或回滚重读。"
      localRoomActive -> "通话已经接通。"
      else -> "通话已经结束。"
    }
}
