/*
 * Bundles the inputs for exporting a log detail; content may come from a standard page, weekly
 * slots or fallback clips, each defaulting to empty.
 */
package com.pelvania.mobile.lifecapsule

internal data class DetailExportPayload(
    val logTitle: String,
    val participantMode: LifeCapsuleParticipantMode,
    val creatorOwnedByPartner: Boolean = false,
    val selfOwnerLabel: String = "自己",
    val partnerOwnerLabel: String = "对方",
    val standardPage: StandardDetailPage? = null,
    val weeklySlots: List<WeeklyTemplateSlot> = emptyList(),
    val weeklyDay: Boolean = false,
    val fallbackClips: List<LifeCapsuleClip> = emptyList()
)
