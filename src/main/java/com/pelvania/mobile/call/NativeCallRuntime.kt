/*
 * Holds the handles the call screen's realtime layer works through, including the co-reading
 * recorder and draft storage. It also offers one operation that cancels a co-reading recording by
 * owner id.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.chat.AndroidCoReadingAudioRecorder
import com.pelvania.mobile.chat.CoReadingRepository
import com.pelvania.mobile.chat.FileCoReadingDraftStore

/**
 * 通话页 realtime runtime 所持有的依赖句柄集合。
 */
class NativeCallRuntime internal constructor(
    val callStateStore: CallStateStore,
    val rtcClientBridge: RtcClientBridge,
    // ── 共读（语音标注）runtime 句柄 ─────────────────────────────────────────
    internal val coReadingRepository: CoReadingRepository,
    internal val coReadingRecorder: AndroidCoReadingAudioRecorder,
    internal val coReadingDraftStore: FileCoReadingDraftStore,
    val nativeCallRepository: NativeCallRepository,
    val realtimeController: NativeCallRealtimeController,
    val signalingSocketClient: NativeCallSignalingSocketClient,
    val callbacks: NativeCallRuntimeCallbacks,
) {
    /**
     * 按共读会话 id 取消本地共读录音；id 为空或仅含空白时不做任何事。
     */
    suspend fun cancelCoReadingCaptureForBoundary(coReadingSessionId: String?) {
        // The trimmed id is the owner key passed to the recorder, so " abc " cancels owner "abc".
        val callSessionId = coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        coReadingRecorder.cancelForOwner(callSessionId)
    }
}
