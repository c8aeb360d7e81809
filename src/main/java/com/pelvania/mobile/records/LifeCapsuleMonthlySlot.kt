/*
 * One hour's slot in a monthly day, with nullable self and partner clips and captions.
 */
package com.pelvania.mobile.records

data class LifeCapsuleMonthlySlot(
    val hour: Int,
    val state: String,
    val selfMissingCaption: String?,
    val partnerMissingCaption: String?,
    val relationshipMode: String,
    val relationshipSegmentId: String?,
    val self: LifeCapsuleClip?,
    val partner: LifeCapsuleClip?
)
