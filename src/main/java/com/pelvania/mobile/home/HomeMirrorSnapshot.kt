/*
 * Collects a home mirror's availability, binding, presence, expression, expiry and credit fields
 * into one value with defaults for every field.
 */
package com.pelvania.mobile.home

import com.pelvania.mobile.auth.relationshipSpaceIdOrNull

data class HomeMirrorSnapshot(
    val availability: HomeMirrorAvailability = HomeMirrorAvailability(),
    val binding: HomeMirrorBinding = HomeMirrorBinding(),
    val presence: String? = null,
    val expressionLayer: String = "default",
    val batteryExpressionState: String? = null,
    val homepageEligible: Boolean = false,
    val ttlMs: Long = 0L,
    val expiresAt: String? = null,
    val snapshotAt: String? = null,
    val truthSource: String = "",
    val pelvaniaCredit: HomePelvaniaCreditSnapshot? = null,
    val agentPetId: String? = null
) {
    /**
     * Recomputed on each read from the binding's active space id and type; being outside the
     * constructor, equals and copy ignore it.
     */
    val relationshipBound: Boolean
        get() = relationshipSpaceIdOrNull(binding.activeSpaceId, binding.activeSpaceType) != null
}
