/*
 * Pairs a normalized body string with its grapheme count.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeNormalizedBody(
    val value: String,
    val graphemeCount: Int,
)
