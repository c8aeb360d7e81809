/*
 * Gathers what a day's detail export needs: log title, date, participant mode, self and partner
 * owner labels, and the time segments.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

internal data class LifeCapsuleDetailExportPlan(
    val logTitle: String,
    val date: LocalDate,
    val participantMode: LifeCapsuleParticipantMode,
    val creatorOwnedByPartner: Boolean,
    val selfOwnerLabel: String,
    val partnerOwnerLabel: String,
    val segments: List<LifeCapsuleDetailExportSegment>,
)
