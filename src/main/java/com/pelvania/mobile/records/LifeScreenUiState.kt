package com.pelvania.mobile.records

/**
 * The defaults describe an empty screen that has no date loaded yet.
 */
data class LifeScreenUiState(
    val title: String = "瞬间",
    val subtitle: String = "今天的三题照片和声音明信片",
    val summary: String = "三张照片 + 一张声音明信片",
    val capsuleDate: String? = null,
    val businessToday: String? = null,
    val availableDates: List<String> = emptyList(),
    val editable: Boolean = true,
    val canGoPreviousDate: Boolean = false,
    val canGoNextDate: Boolean = false,
    val status: String = "empty",
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val retryableLocalPhotoTaskIds: List<String> = emptyList(),
    val localPhotoUploadFailureCount: Int = 0,
    val promptConfigurationValid: Boolean = true,
    val promptSnapshotId: String? = null,
    val prompts: List<LifeScreenPromptUiState> = defaultLifeScreenPrompts(),
    val voice: LifeScreenVoiceUiState = LifeScreenVoiceUiState(),
    val relationshipBound: Boolean = false
) {
    /** The shown capsule date as a yyyy-MM-dd key, or null while none (or an unreadable one) is shown. */
    val displayedLocalDateKey: String?
        get() = capsuleDate?.trim()?.let { runCatching { java.time.LocalDate.parse(it).toString() }.getOrNull() }

    /**
     * Everything stays blocked until a capsuleDate is set, and also while prompts are
     * misconfigured or navigation is blocked.
     */
    val isInteractionBlocked: Boolean
        get() = capsuleDate == null || !promptConfigurationValid || isNavigationBlocked

    /**
     * Unlike interaction, this ignores promptConfigurationValid, so a date with a bad prompt
     * configuration still lets the user switch dates.
     */
    val isDateSelectionBlocked: Boolean
        get() = capsuleDate == null || isNavigationBlocked

    // Blocked while loading, while voice work is in progress or pending, or while any photo upload is retrying.
    val isNavigationBlocked: Boolean
        get() = loading ||
            voice.busy ||
            voice.recording ||
            voice.ownDraft != null ||
            prompts.any { prompt -> prompt.self.localUploadRetrying }
}
