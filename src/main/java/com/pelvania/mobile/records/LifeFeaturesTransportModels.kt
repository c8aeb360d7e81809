/*
 * Helpers for the life feature transport that hold no state. They build an account's personal
 * scope ID and map between canonical photo positions (photo_1 to photo_3) and prompt wire values
 * in both directions. They also return copies of a day's life screen data with one photo or one
 * voice postcard removed.
 */
package com.pelvania.mobile.records

internal const val LIFE_CAPSULE_PERSONAL_SCOPE_PREFIX = "single-member-product:"

/**
 * The account ID is trimmed first, so " acc " and "acc" both give "single-member-product:acc"; a
 * blank ID fails with IllegalArgumentException from require. The repository compares a personal
 * scope's space ID against this value.
 */
fun personalLifeCapsuleScopeId(accountId: String): String {
    val cleanAccountId = accountId.trim()
    require(cleanAccountId.isNotEmpty()) { "accountId is required" }
    return "$LIFE_CAPSULE_PERSONAL_SCOPE_PREFIX$cleanAccountId"
}

/**
 * Input is trimmed before matching, so " photo_2 " still maps; textForPromptType does the reverse
 * lookup.
 */
fun lifeScreenPromptTypeFromCanonicalPosition(position: String): String? =
    when (position.trim()) {
        "photo_1" -> LifeScreenPromptSpec.CURRENT_VIEW.wireValue
        "photo_2" -> LifeScreenPromptSpec.FOOD_OR_DRINK.wireValue
        "photo_3" -> LifeScreenPromptSpec.STREET_VIEW.wireValue
        else -> null
    }

/**
 * Maps the prompt type back to its position, then returns the text of the first snapshot prompt at
 * that position. An unknown type returns early with null, and so does a snapshot with no prompt at
 * that position.
 */
fun LifeScreenPromptSnapshot.textForPromptType(promptType: String): String? {
    val position = when (promptType.trim()) {
        LifeScreenPromptSpec.CURRENT_VIEW.wireValue -> "photo_1"
        LifeScreenPromptSpec.FOOD_OR_DRINK.wireValue -> "photo_2"
        LifeScreenPromptSpec.STREET_VIEW.wireValue -> "photo_3"
        else -> return null
    }
    return prompts.firstOrNull { it.position == position }?.text
}

fun removeLifeScreenPhotoFromToday(
    today: LifeScreenToday,
    photoId: String,
): LifeScreenToday {
    val cleanPhotoId = photoId.trim()
    // A blank ID returns the same instance without copying, so callers can check identity to see
    // that nothing changed.
    if (cleanPhotoId.isEmpty()) return today
    return today.copy(
        photos = today.photos.filterNot { it.id == cleanPhotoId },
    )
}

fun removeLifeScreenVoicePostcardFromToday(
    today: LifeScreenToday,
    postcardId: String,
): LifeScreenToday {
    val cleanPostcardId = postcardId.trim()
    if (cleanPostcardId.isEmpty()) return today
    return today.copy(
        voicePostcards = today.voicePostcards.filterNot { it.id == cleanPostcardId },
        voicePostcard = today.voicePostcard?.takeUnless { it.id == cleanPostcardId },
    )
}
