/*
 * Decides whether to show a one-time notice when a journal page goes from one video to several,
 * and orders the page's video elements into a playback plan with per-video durations.
 */
package com.pelvania.mobile.handbook.journal

internal const val JOURNAL_MULTIPLE_VIDEO_AUDIO_NOTICE = "当前暂不支持多个视频播放声音"

internal fun resolveJournalVideoAudioNotice(
    previousVideoCount: Int,
    nextVideoCount: Int,
    hasShownMultipleVideoAudioNotice: Boolean,
): JournalVideoAudioNoticeDecision {
    // Fires only on a change from exactly one video to two or more, and only once; for example 1→3
    // with the flag false shows it, while 0→2 does not.
    val shouldShow = !hasShownMultipleVideoAudioNotice &&
        previousVideoCount == 1 &&
        nextVideoCount >= 2
    return JournalVideoAudioNoticeDecision(
        shouldShow,
        hasShownMultipleVideoAudioNotice || shouldShow,
        JOURNAL_MULTIPLE_VIDEO_AUDIO_NOTICE.takeIf { shouldShow },
    )
}

internal fun buildJournalVideoPlaybackPlan(elements: List<PageElement>): JournalVideoPlaybackPlan {
    val videos = elements
        .mapIndexedNotNull { index, element ->
            if (element is PageElement.VideoElement) index to element else null
        }
        .sortedWith(compareBy<Pair<Int, PageElement.VideoElement>>({ it.second.createdAt }, { it.first }))
        .map { (_, video) -> video }
    val durations = videos.associate { video ->
        video.id to video.durationMs.coerceAtLeast(0L)
    }
    return JournalVideoPlaybackPlan(
        durations,
        videos.firstOrNull()?.id,
        durations.values.maxOrNull() ?: 0L,
    )
}
