/*
 * Summarizes the whole prompt list: how many prompts each side uploaded, how many both uploaded,
 * and the first prompt self hasn't uploaded yet.
 */
@file:JvmName("LifeScreenPromptDeckPresentationKt")

package com.pelvania.mobile.records

fun buildLifeScreenPromptDeckPresentation(prompts: List<LifeScreenPromptUiState>): LifeScreenPromptDeckPresentation {
    val selfDone = prompts.count { it.self.uploaded }
    val partnerDone = prompts.count { it.partner.uploaded }
    val paired = prompts.count { it.self.uploaded && it.partner.uploaded }
    // Null when the list is empty or self uploaded every prompt, which leaves both next fields
    // null.
    val next = prompts.firstOrNull { !it.self.uploaded }
    return LifeScreenPromptDeckPresentation(
        totalPromptCount = prompts.size,
        selfUploadedCount = selfDone,
        partnerUploadedCount = partnerDone,
        pairedCount = paired,
        nextSelfPromptType = next?.type,
        nextSelfPromptLabel = next?.shortLabel,
    )
}
