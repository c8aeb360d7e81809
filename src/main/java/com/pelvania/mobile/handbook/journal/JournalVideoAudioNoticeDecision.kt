/*
 * Result of deciding whether to toast a video audio notice, with the updated flag and optional
 * message.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalVideoAudioNoticeDecision(
    val shouldShowToast: Boolean,
    val hasShownMultipleVideoAudioNotice: Boolean,
    val toastMessage: String?,
)
