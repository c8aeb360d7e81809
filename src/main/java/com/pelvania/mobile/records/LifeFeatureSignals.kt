/*
 * Holds three Int counters for paired capsule slots and self and partner screen uploads; each
 * defaults to zero.
 */
package com.pelvania.mobile.records

data class LifeFeatureSignals(
    val lifeCapsulePairedSlots: Int = 0,
    val lifeScreenSelfUploadedCount: Int = 0,
    val lifeScreenPartnerUploadedCount: Int = 0,
)
