/*
 * Holds one immutable snapshot of co-shoot view state in a single data class; every field is a
 * val, so a change means building a new instance, for example with the generated copy().
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

/**
 * Only participantMode, viewMode, businessToday, selectedDate and selectedHour must be passed;
 * every other field defaults to empty, null, false or a fresh default sub-state, and equals
 * compares all eighteen fields.
 */
data class CoShootUiState(
    val participantMode: CoShootParticipantMode,
    val scope: CoShootScope? = null,
    val viewMode: CoShootViewMode,
    val businessToday: LocalDate,
    val selectedDate: LocalDate,
    val selectedHour: Int,
    val availableDates: Set<LocalDate> = emptySet(),
    val datesWithContent: Set<LocalDate> = emptySet(),
    val orderedHours: List<Int> = emptyList(),
    val captureHours: List<Int> = emptyList(),
    val latestCaptureHour: Int? = null,
    val captureCapabilityAllowed: Boolean = false,
    val slots: Map<CoShootSlotKey, CoShootSlotState> = emptyMap(),
    val captionUpdateState: CoShootCaptionUpdateState = CoShootCaptionUpdateState(),
    val captureState: CoShootCaptureState = CoShootCaptureState(),
    val exportState: CoShootExportState = CoShootExportState(),
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
)
