/*
 * One slot of a weekly template: an optional date and labels, the current user's and partner's
 * clips with subtitles, alternative clips and mode flags.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

internal data class WeeklyTemplateSlot(
    val date: LocalDate?,
    val topLabel: String?,
    val timeLabel: String?,
    val selfClip: LifeCapsuleClip? = null,
    val partnerClip: LifeCapsuleClip? = null,
    val selfSubtitle: String = "",
    val partnerSubtitle: String = "",
    val alternativeClips: List<LifeCapsuleClip> = emptyList(),
    val doubleMode: Boolean = false,
    val creatorOwnedByPartner: Boolean = false,
) {
    /**
     * Prefers the current user's clip, falls back to the partner's, and is null only when both are
     * absent.
     */
    val clip: LifeCapsuleClip?
        get() = selfClip ?: partnerClip

    val ownedByCurrentUser: Boolean
        get() = selfClip != null

    val hasContent: Boolean
        get() = selfClip != null || partnerClip != null
}
