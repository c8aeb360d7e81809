/*
 * Immutable value holding one day's record for a space: its date, status, prompt texts, photos and
 * voice postcards.
 */
package com.pelvania.mobile.records

/**
 * The last three fields have defaults, so callers may omit them; hasPhotoPromptSnapshot is true by
 * default even when promptSnapshot is null.
 */
data class LifeScreenToday(
    val dayId: String,
    val spaceId: String,
    val capsuleDate: String,
    val status: String,
    val prompts: List<String>,
    val photos: List<LifeScreenPhoto>,
    val voicePostcards: List<LifeScreenVoicePostcard>,
    val promptSnapshot: LifeScreenPromptSnapshot? = null,
    val hasPhotoPromptSnapshot: Boolean = true,
    val voicePostcard: LifeScreenVoicePostcard? = null,
)
