package com.pelvania.mobile.app

import androidx.compose.runtime.State
import kotlin.text.isBlank

/**
 * The probe handler's Boolean result is discarded, so callers get no success signal.
 */
internal class CompanionProbeRelay(
    private val latestOpenCompanionProbe: State<(String?, Boolean, Boolean) -> Boolean>,
) : (String, Boolean, Boolean) -> Unit {
    override fun invoke(
        threadId: String,
        isAiThread: Boolean,
        isActiveSurface: Boolean,
    ) {
        // A blank thread id is forwarded as no thread at all.
        latestOpenCompanionProbe.value(if (threadId.isBlank()) null else threadId, isAiThread, isActiveSurface)
    }
}
