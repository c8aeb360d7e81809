/*
 * Describes a screen's state as one data class whose properties all have defaults, so a bare
 * constructor call gives candidate mode, an empty draft, nothing loading and no messages, and
 * copy() derives each changed state.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeUiState(
    val screenMode: CompanionProbeScreenMode = CompanionProbeScreenMode.CANDIDATE,
    val routeRequest: CompanionProbeRouteRequest = CompanionProbeRouteRequest(),
    val pendingRouteRequest: CompanionProbeRouteRequest? = null,
    val spaceId: String? = null,
    val threadDetail: CompanionProbeThreadDetail? = null,
    val candidate: CompanionProbeCandidate? = null,
    val replyCandidate: CompanionProbeCandidate? = null,
    val reflection: CompanionProbeReflectionUiModel? = null,
    val draftBody: String = "",
    val replyComposerVisible: Boolean = false,
    val sendRetryable: Boolean = false,
    val sendNeedsNewIntent: Boolean = false,
    val loading: Boolean = false,
    val busyAction: String? = null,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
)

/**
 * Selects which of three views the state describes, with CANDIDATE as the data class's default.
 */
enum class CompanionProbeScreenMode {
    CANDIDATE,
    THREAD,
    REFLECTION,
}
