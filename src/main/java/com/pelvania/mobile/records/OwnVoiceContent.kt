/*
 * Holds a voice mode, an optional local draft and the uploaded slot state.
 */
package com.pelvania.mobile.records

internal data class OwnVoiceContent(
    val mode: LifeScreenMomentOwnVoiceMode,
    val draft: LifeScreenVoiceDraft?,
    val uploaded: LifeScreenVoiceSlotUiState,
)
