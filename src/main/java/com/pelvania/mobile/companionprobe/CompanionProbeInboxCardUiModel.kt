/*
 * Describes an inbox card for one thread turn, with its body, flags and offered actions.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeInboxCardUiModel(
    val threadId: String,
    val turnId: String,
    val body: String,
    val readOnly: Boolean,
    val canOpenReflection: Boolean,
    val actions: List<CompanionProbeInboxAction>,
)
