/*
 * Holds one relationship-ring feedback submission; init rejects invalid strings and any
 * surface/segment mismatch, and requestJson then builds the body from four fields.
 */
package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

data class RelationshipRingFeedback(
    val projectionVersion: String,
    val curveId: String,
    val reason: RelationshipRingFeedbackReason,
    val idempotencyKey: String,
    val dimensionKey: String? = null,
    val clientVersion: String? = null,

    val surface: RelationshipRingSurface = RelationshipRingSurface.ACTIVE,
    val relationshipSegmentId: String? = null,
) {
    init {
        requireText(projectionVersion, "projectionVersion", 256)
        requireText(curveId, "curveId", 256)
        requireRelationshipRingIdentifier(idempotencyKey, "idempotencyKey")
        dimensionKey?.let {
            require(RELATIONSHIP_RING_FEEDBACK_DIMENSION_KEYS.contains(it)) {
                "relationship-ring feedback dimensionKey is unsupported"
            }
        }
        clientVersion?.let {
            // clientVersion, when given, must already be trimmed, non-empty and at most 64
            // characters, so " 1.2" is rejected rather than trimmed.
            require(it == it.trim() && it.isNotEmpty() && it.length <= 64) {
                "relationship-ring feedback clientVersion is invalid"
            }
        }
        // ACTIVE feedback may not name a segment; HISTORY needs one that passes the identifier
        // check, with null checked as an empty string.
        when (surface) {
            RelationshipRingSurface.ACTIVE -> require(relationshipSegmentId == null) {
                "active relationship-ring feedback must not include a history segment"
            }
            RelationshipRingSurface.HISTORY -> requireRelationshipRingIdentifier(
                relationshipSegmentId.orEmpty(),
                "relationshipSegmentId",
            )
        }
    }

    /**
     * Sends reason's wireValue, not the enum name; idempotencyKey, clientVersion, surface and
     * segment id stay out of the body.
     */
    internal fun requestJson(): String = simpleJsonObject(
        "projectionVersion" to simpleJsonString(projectionVersion),
        "curveId" to simpleJsonString(curveId),
        "dimensionKey" to dimensionKey?.let(::simpleJsonString),
        "reason" to simpleJsonString(reason.wireValue),
    )

    private fun requireText(value: String, field: String, maxLength: Int) {
        // Only the emptiness test trims, so "  a " passes and all four characters count toward
        // maxLength.
        require(value.trim().isNotEmpty() && value.length <= maxLength) {
            "relationship-ring feedback $field is invalid"
        }
    }
}
