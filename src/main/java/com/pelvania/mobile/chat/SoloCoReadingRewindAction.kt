/*
 * Handles the rewind button on the solo recorder. Any pending countdown is cleared first, even
 * when the surface is inactive.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.auth.NativeCoReadingSession

internal class SoloCoReadingRewindAction(private val isActiveSurface: Boolean, private val session: NativeCoReadingSession, private val recording: Boolean, private val onRewind: (Int) -> Unit, private val countdownValue: MutableState<Int?>, private val confirmRerecord: MutableState<Boolean>, private val displayedLineIndex: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        countdownValue.value = null
        if (!isActiveSurface) {
            return
        }
        if (session.segments.isEmpty() && !recording) {
            displayedLineIndex.value = 0
            onRewind(0)
        } else {
            confirmRerecord.value = true
        }
    }
}
