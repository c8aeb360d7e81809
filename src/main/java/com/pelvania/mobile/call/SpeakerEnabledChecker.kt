/*
 * Answers whether the speaker is on by reading the call state again on each call; userId is
 * ignored, and a null state yields false.
 */
package com.pelvania.mobile.call

private class SpeakerEnabledChecker(
    private val stateReader: () -> NativeCallState?,
) : suspend (String) -> Boolean {
    override suspend fun invoke(userId: String): Boolean = stateReader()?.speakerEnabled == true
}
