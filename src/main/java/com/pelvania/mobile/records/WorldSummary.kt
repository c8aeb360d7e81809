/*
 * Holds three required display strings, and none of them has a default.
 */
package com.pelvania.mobile.records

data class WorldSummary(
    val relationshipLabel: String,
    val partnerName: String,
    val coverCaption: String,
)
