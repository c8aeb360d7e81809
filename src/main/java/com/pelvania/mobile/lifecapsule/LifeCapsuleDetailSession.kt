/*
 * Immutable per-log state for weekly date choices, chosen clip per date, and dismissed weekly
 * hints, keyed by string ids; every field defaults to empty.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

data class LifeCapsuleDetailSession(
    val weeklyDaySelectionsByLogId: Map<String, List<LocalDate>> = emptyMap(),
    val weeklySelectionsByLogId: Map<String, List<LocalDate>> = emptyMap(),
    val weeklyDayClipSelectionsByLogId: Map<String, Map<LocalDate, String>> = emptyMap(),
    val weeklyClipSelectionsByLogId: Map<String, Map<LocalDate, String>> = emptyMap(),
    val dismissedWeeklyHintLogIds: Set<String> = emptySet(),
)
