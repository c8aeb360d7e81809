/*
 * Bundles one scope's slots with the business day and hour lists, and derives which dates and
 * hours have renderable content.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

data class CoShootSnapshot(
    val scope: CoShootScope,
    val businessToday: LocalDate,
    val orderedHours: List<Int>,
    val captureHours: List<Int>,
    val latestCaptureHour: Int?,
    val slots: Map<CoShootSlotKey, CoShootSlotState>,
    val captureCapabilityAllowed: Boolean,
    val warningMessage: String? = null
) {
    val availableDates: Set<LocalDate>
        get() = coShootDatesWithContent(slots.values)

    /**
     * Groups renderable slots by date and keeps each date's hours deduplicated and ascending, so
     * hours 14, 9, 14 become [9, 14].
     */
    val contentHoursByDate: Map<LocalDate, List<Int>>
        get() = slots.values
            .filter { it.hasRenderableContent }
            .groupBy({ it.key.date }, { it.key.hour })
            .mapValues { (_, hours) -> hours.distinct().sorted() }
}
