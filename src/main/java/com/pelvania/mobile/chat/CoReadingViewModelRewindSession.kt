/*
 * Asks the repository to rewind the given session to a line, with negative indexes clamped to
 * zero, then passes the returned session to updateActiveSession with recording off.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingSession

internal class CoReadingViewModelRewindSession(
    private val model: CoReadingViewModel,
    private val activeSession: NativeCoReadingSession,
    private val lineIndex: Int
) : suspend () -> Unit {
    override suspend fun invoke() {
        val rewound = model.repository.rewindSession(
            coReadingSessionId = activeSession.id,
            lineIndex = lineIndex.coerceAtLeast(0)
        )
        model.updateActiveSession(rewound, recording = false)
    }
}
