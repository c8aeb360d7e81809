/*
 * Pairs an inbox action kind with its text label.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeInboxAction(
    val kind: CompanionProbeInboxActionKind,
    val label: String,
)
