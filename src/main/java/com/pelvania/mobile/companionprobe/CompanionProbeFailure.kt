/*
 * Holds a failure code and whether the failure is marked retryable.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeFailure(
    val code: String,
    val retryable: Boolean,
)
