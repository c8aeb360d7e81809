/*
 * Gives a clip's remote id trimmed, so " ab " becomes "ab", or null when absent or blank.
 */
package com.pelvania.mobile.lifecapsule

private object NonBlankRemoteClipId : (LifeCapsuleClip) -> String? {
    override fun invoke(clip: LifeCapsuleClip): String? = clip.remoteClipId?.trim()?.takeIf(String::isNotEmpty)
}
