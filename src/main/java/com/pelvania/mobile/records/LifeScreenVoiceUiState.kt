/*
 * Whole voice screen state: own uploaded slot and pending draft, the partner's slot, and recording
 * and busy flags.
 */
package com.pelvania.mobile.records

data class LifeScreenVoiceUiState(
    val ownUploaded: LifeScreenVoiceSlotUiState = LifeScreenVoiceSlotUiState("我"),
    val ownDraft: LifeScreenVoiceDraft? = null,
    val partner: LifeScreenVoiceSlotUiState = LifeScreenVoiceSlotUiState("TA"),
    val recording: Boolean = false,
    val busy: Boolean = false,
)
