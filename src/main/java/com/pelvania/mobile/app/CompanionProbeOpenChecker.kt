/*
 * Adapts a non-null thread id to the probe opener, which accepts a nullable id. It reads the
 * opener from the State on each call and ignores its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class CompanionProbeOpenChecker(
    private val latestOpenCompanionProbe: State<(String?, Boolean, Boolean) -> Boolean>
) : (String, Boolean, Boolean) -> Unit {
    override fun invoke(threadId: String, openedFromPelvania: Boolean, forceFreshFrame: Boolean) {
        // A blank thread id is passed on as null.
        latestOpenCompanionProbe.value(
            threadId.ifBlank { null },
            openedFromPelvania,
            forceFreshFrame
        )
    }
}
