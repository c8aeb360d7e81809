/*
 * Per-side and paired counts over all prompts, plus self's next prompt.
 */
package com.pelvania.mobile.records

data class LifeScreenPromptDeckPresentation(
    val totalPromptCount: Int,
    val selfUploadedCount: Int,
    val partnerUploadedCount: Int,
    val pairedCount: Int,
    val nextSelfPromptType: String?,
    val nextSelfPromptLabel: String?,
)
