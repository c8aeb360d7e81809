/*
 * Holds one account's readiness; only sourcePetVisualPresetId is optional, defaulting to null.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipBindingParticipantReadiness(
    val accountId: String,
    val role: String,
    val sourcePetDisplayName: String,
    val sourcePetVisualPresetId: String? = null,
    val completed: Boolean,
)
