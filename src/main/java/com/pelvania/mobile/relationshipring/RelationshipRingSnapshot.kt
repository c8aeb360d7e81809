/*
 * Groups one relationship segment's ring projection with its identifiers, version strings, etag
 * and list of curves, as an immutable value whose equality compares every field.
 */
package com.pelvania.mobile.relationshipring

data class RelationshipRingSnapshot(
    val contractVersion: String,
    val relationshipSegmentId: String,
    val surface: RelationshipRingSurface,
    val viewLevel: RelationshipRingRemoteViewLevel,
    val anchor: RelationshipRingAnchor,
    val timezone: String,
    val maturity: RelationshipRingProjectionMaturity,
    val projectionVersion: String,
    val etag: String,
    val curves: List<RelationshipRingRemoteCurve>,
)
