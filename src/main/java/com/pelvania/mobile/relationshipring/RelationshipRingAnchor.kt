/*
 * Pairs a period id with its start and end dates, all as strings.
 */
package com.pelvania.mobile.relationshipring

data class RelationshipRingAnchor(
    val periodId: String,
    val startDate: String,
    val endDate: String,
)
