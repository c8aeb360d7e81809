/*
 * Turns the co-shoot screen state into an export plan: a list of hourly segments, each holding one
 * cell per date and owner, with a placement rect and either a source clip or a black fill.
 * coShootExportPlanForState picks the day or month builder from the view mode. It passes them the
 * set of renderable slots and every slot's duration in milliseconds. Both builders clean the hours
 * the same way and use the same owner order. Each segment's length comes from its longest clip.
 * The day builder places tiles itself, while the month builder takes its rects from the shared
 * month layout.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate
import java.time.YearMonth

fun coShootExportPlanForState(
    state: CoShootUiState,
    canvas: CoShootExportCanvas = CoShootExportCanvas(),
): CoShootExportPlan {
    // Only slots with renderable content count as sources; every other date, hour and owner key
    // ends up as a black-filled cell.
    val availableSlots = state.slots.values
        .filter { it.hasRenderableContent }
        .mapTo(mutableSetOf()) { it.key }
    // Durations are taken from all slots, renderable or not, keyed the same way; for example 3
    // seconds becomes 3_000 ms.
    val sourceDurationsMs = state.slots.mapValues { (_, slot) -> slot.durationSeconds * 1_000L }
    return when (state.viewMode) {
        CoShootViewMode.DAY -> buildCoShootDayExportPlan(
            anchorDate = state.selectedDate,
            orderedHours = state.orderedHours,
            participantMode = state.participantMode,
            availableSlots = availableSlots,
            canvas = canvas,
            sourceDurationsMs = sourceDurationsMs,
        )

        CoShootViewMode.MONTH -> {
            val month = YearMonth.from(state.selectedDate)
            buildCoShootMonthExportPlan(
                anchorDate = state.selectedDate,
                dates = coShootWeekdayOccurrences(month, state.selectedDate.dayOfWeek),
                orderedHours = state.orderedHours,
                participantMode = state.participantMode,
                availableSlots = availableSlots,
                canvas = canvas,
                sourceDurationsMs = sourceDurationsMs,
            )
        }
    }
}

/**
 * Builds a whole plan on the default canvas just to read its flag, so this is true only when at
 * least one cell in some segment has a renderable source.
 */
fun canExportCoShootState(state: CoShootUiState): Boolean = coShootExportPlanForState(state).hasExportableContent

fun buildCoShootDayExportPlan(
    anchorDate: LocalDate,
    orderedHours: List<Int>,
    participantMode: CoShootParticipantMode,
    availableSlots: Set<CoShootSlotKey>,
    canvas: CoShootExportCanvas = CoShootExportCanvas(),
    sourceDurationsMs: Map<CoShootSlotKey, Long> = emptyMap(),
): CoShootExportPlan {
    // Hours outside 0..23 are dropped and duplicates removed. An input of [23, 5, 5, 24] gives
    // segments for hour 5 and then hour 23.
    val hours = orderedHours.filter { it in 0..23 }.distinct().sorted()
    val owners = ownersForExportMode(participantMode)
    val segments = hours.map { hour ->
        val cells = owners.mapIndexed { index, owner ->
            val rect = dayExportRect(canvas, participantMode, index)
            val key = CoShootSlotKey(anchorDate, hour, owner)
            val hasVideo = key in availableSlots
            // isSource and isBlackFill are always set as opposites from the same availability
            // check.
            CoShootExportCell(
                date = anchorDate,
                owner = owner,
                rect = rect,
                isSource = hasVideo,
                isBlackFill = !hasVideo,
            )
        }
        CoShootExportSegment(
            hour = hour,
            cells = cells,
            durationMs = exportSegmentDurationMs(owners.map { CoShootSlotKey(anchorDate, hour, it) }, sourceDurationsMs),
        )
    }
    return CoShootExportPlan(
        canvas = canvas,
        viewMode = CoShootViewMode.DAY,
        anchorDate = anchorDate,
        dates = listOf(anchorDate),
        segments = segments,
        hasExportableContent = segments.any { segment -> segment.cells.any { it.isSource } },
    )
}

fun buildCoShootMonthExportPlan(
    anchorDate: LocalDate,
    dates: List<LocalDate>,
    orderedHours: List<Int>,
    participantMode: CoShootParticipantMode,
    availableSlots: Set<CoShootSlotKey>,
    canvas: CoShootExportCanvas = CoShootExportCanvas(),
    sourceDurationsMs: Map<CoShootSlotKey, Long> = emptyMap(),
): CoShootExportPlan {
    // Dates are deduplicated and sorted chronologically, so cells run date by date with owners in
    // order within each date.
    val orderedDates = dates.distinct().sorted()
    val hours = orderedHours.filter { it in 0..23 }.distinct().sorted()
    val owners = ownersForExportMode(participantMode)
    val spacing = coShootExportLayoutSpacing(canvas.width.toFloat())
    val layout = calculateCoShootMonthLayout(
        width = canvas.width.toFloat(),
        height = canvas.height.toFloat(),
        rowGap = spacing.rowGap,
        columnGap = spacing.columnGap,
        dates = orderedDates,
        participantMode = participantMode,
        minimumReadableCellHeight = 0f,
    )
    val layoutCellsByDateOwner = layout.rows
        .flatMap { row -> row.cells }
        .associateBy { layoutCell -> layoutCell.date to layoutCell.owner }
    val segments = hours.map { hour ->
        val cells = orderedDates.flatMap { date ->
            owners.map { owner ->
                val layoutCell = requireNotNull(layoutCellsByDateOwner[date to owner])
                val key = CoShootSlotKey(date, hour, owner)
                val hasVideo = key in availableSlots
                CoShootExportCell(
                    date = date,
                    owner = owner,
                    rect = layoutCell.rect,
                    isSource = hasVideo,
                    isBlackFill = !hasVideo,
                )
            }
        }
        CoShootExportSegment(
            hour = hour,
            cells = cells,
            durationMs = exportSegmentDurationMs(
                orderedDates.flatMap { date -> owners.map { owner -> CoShootSlotKey(date, hour, owner) } },
                sourceDurationsMs,
            ),
        )
    }
    return CoShootExportPlan(
        canvas = canvas,
        viewMode = CoShootViewMode.MONTH,
        anchorDate = anchorDate,
        dates = orderedDates,
        segments = segments,
        hasExportableContent = segments.any { segment -> segment.cells.any { it.isSource } },
    )
}

/**
 * Takes the longest positive duration among the keys. For example, 0, 700 and 4_500 give 4_500,
 * and a lone 700 is raised to 1_000. If no key has a positive duration, it falls back to 2_000.
 */
private fun exportSegmentDurationMs(
    keys: Iterable<CoShootSlotKey>,
    sourceDurationsMs: Map<CoShootSlotKey, Long>,
): Long = keys
    .asSequence()
    .mapNotNull { key -> sourceDurationsMs[key] }
    .filter { it > 0L }
    .maxOrNull()
    ?.coerceAtLeast(1_000L)
    ?: 2_000L

/**
 * SELF always comes first, so in couple mode dayExportRect places SELF at index 0 (top) and
 * PARTNER at index 1 (below).
 */
private fun ownersForExportMode(participantMode: CoShootParticipantMode): List<CoShootOwner> = when (participantMode) {
    CoShootParticipantMode.SINGLE -> listOf(CoShootOwner.SELF)
    CoShootParticipantMode.COUPLE -> listOf(CoShootOwner.SELF, CoShootOwner.PARTNER)
}

// Places 16:9 tiles centered on the canvas; in couple mode the two tiles are stacked vertically.
private fun dayExportRect(
    canvas: CoShootExportCanvas,
    participantMode: CoShootParticipantMode,
    ownerIndex: Int,
): CoShootRect = when (participantMode) {
    CoShootParticipantMode.SINGLE -> {
        // The tile spans the full canvas width at 16:9 and is centered vertically; a width of 1080
        // gives a height of 607.5.
        val height = canvas.width * 9f / 16f
        val top = (canvas.height - height) / 2f
        CoShootRect(left = 0f, top = top, right = canvas.width.toFloat(), bottom = top + height)
    }

    CoShootParticipantMode.COUPLE -> {
        val rowGap = coShootExportLayoutSpacing(canvas.width.toFloat()).rowGap
        val usableHeight = (canvas.height - rowGap).coerceAtLeast(0f)
        // Width is the smaller of the canvas width and the 16:9 width that fits half the usable
        // height. On a 1080x1920 canvas the height bound exceeds 1080, so each tile is 1080 wide
        // and 607.5 tall.
        val width = minOf(canvas.width.toFloat(), usableHeight / 2f * (16f / 9f))
        val height = width * 9f / 16f
        val totalHeight = height * 2f + rowGap
        // The two-tile block is centered vertically. The index is clamped to 0 or 1, and index 1
        // is pushed down by one tile height plus the gap.
        val top = ((canvas.height - totalHeight) / 2f).coerceAtLeast(0f) +
            ownerIndex.coerceIn(0, 1) * (height + rowGap)
        // This only shifts the tile right when height is the limit and the tile is narrower than
        // the canvas.
        val left = (canvas.width - width) / 2f
        CoShootRect(left = left, top = top, right = left + width, bottom = top + height)
    }
}
