/*
 * Cancels the given voice recorder, suspending until the cancel call returns, so it must be called
 * from a coroutine.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder

internal suspend fun cancelVoiceRecorder(
    recorder: AndroidLifeScreenVoiceRecorder,
) {
    recorder.cancel()
}
