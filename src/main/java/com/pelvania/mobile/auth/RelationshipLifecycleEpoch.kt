/*
 * Accepts a lifecycle epoch only as trimmed, positive decimal text with no leading zeros and at
 * most 2^53-1, returning that text or null.
 */
package com.pelvania.mobile.auth

private const val MAX_SAFE_RELATIONSHIP_LIFECYCLE_EPOCH = 9_007_199_254_740_991L
private val CANONICAL_RELATIONSHIP_LIFECYCLE_EPOCH = Regex("[1-9][0-9]*")

fun normalizeRelationshipLifecycleEpoch(value: String?): String? {
    val normalized = value?.trim() ?: return null
    if (!CANONICAL_RELATIONSHIP_LIFECYCLE_EPOCH.matches(normalized)) return null
    val epoch = normalized.toLongOrNull() ?: return null
    return normalized.takeIf { epoch <= MAX_SAFE_RELATIONSHIP_LIFECYCLE_EPOCH }
}
