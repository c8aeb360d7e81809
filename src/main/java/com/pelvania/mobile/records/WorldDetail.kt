/*
 * Holds a required eyebrow, title and body, an empty list of highlights by default, and an
 * optional source label and primary action label with its target id.
 */
package com.pelvania.mobile.records

data class WorldDetail(
    val eyebrow: String,
    val title: String,
    val body: String,
    val highlights: List<String> = emptyList(),
    val sourceLabel: String? = null,
    val primaryActionLabel: String? = null,
    val primaryActionTargetId: String? = null,
)
