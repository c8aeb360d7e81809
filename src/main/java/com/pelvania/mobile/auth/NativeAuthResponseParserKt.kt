/*
 * Defines fixed string sets: allowed co-reading session, preview, capture-lease and card states;
 * product-profile response and profile fields; accepted sex values; allowed relationship
 * capability keys; and pet-diary feedback target modules. The sets are read-only values built once
 * at load time, so membership checks against them are plain lookups.
 */
package com.pelvania.mobile.auth

/**
 * The session and card state sets share "selecting_content", "completed" and "discarded", so a
 * membership check alone cannot tell which kind of state a value is.
 */
internal val CANONICAL_CO_READING_SESSION_STATES = setOf(
    "selecting_content", "inviting", "connected_idle", "counting_down", "recording",
    "paused", "previewing", "publishing", "reconnecting", "completed", "discarded", "failed"
)

internal val CANONICAL_CO_READING_PREVIEW_STATES = setOf("stopped", "playing", "paused")

internal val CANONICAL_CO_READING_CAPTURE_LEASE_STATES = setOf(
    "not_required", "offered", "active", "expired", "released"
)

internal val CANONICAL_CO_READING_CARD_STATES = setOf(
    "selecting_content", "session_started", "completed", "discarded"
)

/**
 * Lists both snake_case and camelCase spellings, plus names such as "gender" and "birthDate" that
 * differ from the allowed profile fields, so each spelling has its own entry.
 */
internal val PELVANIA_PRODUCT_PROFILE_FORBIDDEN_RESPONSE_FIELDS = setOf(
    "display_name",
    "displayName",
    "avatar_url",
    "avatarUrl",
    "gender",
    "avatarMediaKey",
    "birthDate"
)

/**
 * "prefer_not_to_say" is a value of its own, separate from "other".
 */
internal val PELVANIA_PRODUCT_PROFILE_SEX_VALUES =
    setOf("male", "female", "other", "prefer_not_to_say")

internal val PELVANIA_PRODUCT_PROFILE_RESPONSE_FIELDS = setOf(
    "account_id",
    "product_id",
    "profile_status",
    "profile"
)

internal val PELVANIA_PRODUCT_PROFILE_FIELDS = setOf(
    "nickname",
    "avatar_media_key",
    "sex",
    "birth_date",
    "profile_version",
    "updated_at"
)

/**
 * The life-capsule capability is keyed by this literal. It is included in the allowed capability
 * keys below, and the same text appears as a plain literal in the feedback target modules.
 */
private const val LIFE_CAPSULE_LEGACY_CAPABILITY_KEY = "setlog"

internal val RELATIONSHIP_CAPABILITY_ALLOWED_KEYS = setOf(
    "schemaVersion", "capabilitySnapshotId", "relationshipLifecycleEpoch", "mode", "activeRelationshipSpaceId",
    "dualChat", "relationshipHandbook", "relationshipRing", "relationshipMembership",
    "privatePetEntitlementState", "privatePetChat", LIFE_CAPSULE_LEGACY_CAPABILITY_KEY, "lifeScreen",
    "savedCollection", "explicitSavedMemory", "singleCoReading", "privateMoments",
    "petDiary", "petDiaryPetKinds", "privatePetChatTargets", "privatePetId", "relationshipPetId",
    "hardwarePetId", "dualAgentPetId", "evaluatedAt"
)

private const val MAX_PET_DIARY_VISIBLE_COUNT_PER_DAY = 2

/**
 * Public, unlike the internal sets above, so it can be read from outside the module; its entries
 * are snake_case, unlike the camelCase capability keys.
 */
val PET_DIARY_FEEDBACK_TARGET_MODULES = setOf(
    "setlog", "life_screen", "co_reading", "joint_plan_positive", "say_love", "say_goodnight",
    "pet_interaction", "hardware_interaction", "dual_chat_words", "private_pet_chat",
    "soft_conflict_signal", "closing_sentence", "private_addendum", "voice_style",
    "addressing", "other"
)
