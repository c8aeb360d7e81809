package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotStatus

// Lines of SharedMomentsRoute.kt that wait: the co-shoot radar's types (CoShootRadarUi and its
// slot state) stand nowhere, and CoShootSlotStatus holds none of the radar's statuses
// (SCHEDULED, CAPTURING, PROCESSING, READY, SKIPPED, BROKEN).

private fun CoShootRadarUi.currentUserLabel(): String =
    status.currentUserState.toRadarSlotLabel(self.messageTitle)

private fun CoShootRadarUi.partnerLabel(): String =
    status.partnerState.toRadarSlotLabel(counterpart.messageTitle)

private fun CoShootSlotState.toRadarSlotLabel(fallbackTitle: String?): String =
    when (status) {
        CoShootSlotStatus.SCHEDULED,
        CoShootSlotStatus.CAPTURING,
        CoShootSlotStatus.PROCESSING -> "同频闪光中"

        CoShootSlotStatus.READY -> "等待同框图"
        CoShootSlotStatus.EMPTY -> "尚未定格"
        // A null or blank fallback title falls back to fixed text.
        CoShootSlotStatus.SKIPPED,
        CoShootSlotStatus.BROKEN -> if (fallbackTitle.isNullOrBlank()) "这次没有留下定格" else fallbackTitle
    }
