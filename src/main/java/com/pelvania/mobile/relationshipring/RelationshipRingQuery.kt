/*
 * Validated parameters for a relationship-ring fetch; the defaults give a YEAR view of the ACTIVE
 * surface with no anchor date or segment.
 */
package com.pelvania.mobile.relationshipring

data class RelationshipRingQuery(
    val viewLevel: RelationshipRingRemoteViewLevel = RelationshipRingRemoteViewLevel.YEAR,
    val anchorDate: String? = null,
    val surface: RelationshipRingSurface = RelationshipRingSurface.ACTIVE,
    val relationshipSegmentId: String? = null,
) {
    init {
        relationshipSegmentId?.let {
            requireRelationshipRingIdentifier(it, "relationshipSegmentId")
        }
        // Only a supplied anchorDate is checked, so null passes.
        anchorDate?.let { requireRelationshipRingDate(it, "anchorDate") }
        // Surface and segment must agree: ACTIVE forbids a segment and HISTORY requires one, so
        // HISTORY with a null segment throws IllegalArgumentException.
        when (surface) {
            RelationshipRingSurface.ACTIVE -> require(relationshipSegmentId == null) {
                "relationship-ring query scope must match relationshipSegmentId"
            }
            RelationshipRingSurface.HISTORY -> require(relationshipSegmentId != null) {
                "relationship-ring query scope must match relationshipSegmentId"
            }
        }
    }
}
