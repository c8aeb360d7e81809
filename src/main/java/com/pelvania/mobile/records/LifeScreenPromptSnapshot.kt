/*
 * A dated, versioned snapshot of prompts under one id.
 */
package com.pelvania.mobile.records

data class LifeScreenPromptSnapshot(
    val snapshotId: String,
    val productDate: String,
    val version: String,
    val prompts: List<LifeScreenPrompt>,
)
