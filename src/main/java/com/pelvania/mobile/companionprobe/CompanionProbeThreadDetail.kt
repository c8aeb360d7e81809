/*
 * Bundles one thread with its turn projections and its reflection access.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeThreadDetail(
    val thread: CompanionProbeThread,
    val turns: List<CompanionProbeTurnProjection>,
    val reflectionAccess: CompanionProbeReflectionAccess,
)
