/*
 * Draws a month grid of video slots for the selected hour, with one cell per date that
 * coShootWeekdayOccurrences returns for the anchor date's month and weekday. CoShootUiState flows
 * in, and user actions leave only through the callback lambdas, so the view never changes state
 * itself. BoxWithConstraints measures the space, calculateCoShootMonthLayout turns it into rows
 * and cells, and a remembered set of playable slot keys decides which cells may play. Swipes,
 * scrolling and every button act only while isActiveSurface is true; otherwise the grid is
 * display-only.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondSpacing

import java.time.LocalDate
import java.time.YearMonth

/**
 * Hour changes are reported as a CoShootHourSwipe, where RIGHT means the previous hour and LEFT
 * the next, both from the header arrows and from swipes. The caller owns scrollState, so the
 * vertical offset survives recomposition and surface switches.
 */
@Composable
fun CoShootMonthView(
    state: CoShootUiState,
    scope: CoShootScope?,
    scopeValid: Boolean,
    isActiveSurface: Boolean,
    onSwipeHour: (CoShootHourSwipe) -> Unit,
    onCapture: (CoShootSlotKey) -> Unit,
    onRetrySlot: (CoShootSlotKey) -> Unit,
    onEditCaption: (CoShootSlotKey) -> Unit,
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    val anchor = state.selectedDate
    val selectedHour = state.selectedHour
    val orderedHours = state.orderedHours
    // Remembered on anchor alone because the month and weekday both derive from it; changing only
    // the hour reuses the same date list.
    val occurrences = remember(anchor) {
        coShootWeekdayOccurrences(YearMonth.from(anchor), anchor.dayOfWeek)
    }
    // LocalDensity is a CompositionLocal, so it must be read here during composition and captured
    // for the pointer coroutine, which converts the dp thresholds later.
    val gestureModifier = if (isActiveSurface) {
        val density = LocalDensity.current
        // Resolves a horizontal swipe into an hour change once the drag ends.
        Modifier.pointerInput(anchor, selectedHour, orderedHours) {
            // These accumulators belong to one run of the pointerInput block; a change to any of
            // its three keys restarts the block and starts them fresh. A dragStartedAt of 0 means
            // no drag event has arrived yet.
            var dragDistance = 0f
            var dragStartedAt = 0L
            var lastDragEventAt = 0L
            // Duration is clamped to at least 1 ms, so a drag that ends after one or no events
            // still gives a positive divisor. At density 2.0 the thresholds become 112 px and 1200
            // px/s. State is reset on start, end and cancel so a cancelled drag cannot leak
            // distance into the next one.
            detectHorizontalDragGestures(
                onDragStart = {
                    dragDistance = 0f
                    dragStartedAt = 0L
                    lastDragEventAt = 0L
                },
                onDragEnd = {
                    val swipe = coShootHourSwipeForGesture(
                        distancePx = dragDistance,
                        durationMs = (lastDragEventAt - dragStartedAt).coerceAtLeast(1L),
                        minDistancePx = with(density) { 56.dp.toPx() },
                        minVelocityPxPerSecond = with(density) { 600.dp.toPx() },
                    )
                    if (swipe != null) onSwipeHour(swipe)
                    dragDistance = 0f
                    dragStartedAt = 0L
                    lastDragEventAt = 0L
                },
                onDragCancel = {
                    dragDistance = 0f
                    dragStartedAt = 0L
                    lastDragEventAt = 0L
                },
                onHorizontalDrag = { change, dragAmount ->
                    if (dragStartedAt == 0L) dragStartedAt = change.uptimeMillis
                    lastDragEventAt = change.uptimeMillis
                    dragDistance += dragAmount
                    change.consume()
                },
            )
        }
    } else {
        // An inactive surface gets a bare Modifier, so it consumes no horizontal drags and leaves
        // them to any parent.
        Modifier
    }
    // Scrolling is attached only on the active surface, and the scroll modifier goes on the inner
    // grid column rather than on the outer Column.
    val scrollModifier = if (isActiveSurface) Modifier.verticalScroll(scrollState) else Modifier

    // The occurrences are covered by the anchor key. The selectedDate and selectedHour passed in
    // are the same values as anchor and selectedHour, so the memo stays correct.
    val playableKeys = remember(anchor, selectedHour, state.participantMode, state.slots) {
        coShootActivePlaybackSlotKeys(
            dates = occurrences,
            selectedDate = state.selectedDate,
            hour = state.selectedHour,
            participantMode = state.participantMode,
            slots = state.slots,
        )
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each arrow is enabled only when adjacentCoShootHour gives a neighbour that is neither
        // null nor the selected hour, so a press never asks for a change that would land on the
        // same hour.
        val hasPrevious = adjacentCoShootHour(state.orderedHours, state.selectedHour, CoShootHourSwipe.RIGHT) != null
        val hasNext = adjacentCoShootHour(state.orderedHours, state.selectedHour, CoShootHourSwipe.LEFT) != null
        val hasPreviousDistinct = hasPrevious &&
            adjacentCoShootHour(state.orderedHours, state.selectedHour, CoShootHourSwipe.RIGHT) != state.selectedHour
        val hasNextDistinct = hasNext &&
            adjacentCoShootHour(state.orderedHours, state.selectedHour, CoShootHourSwipe.LEFT) != state.selectedHour
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button has empty content, and the click is checked against isActiveSurface again
            // so a stale enabled state cannot trigger a swipe.
            IconButton(
                onClick = { if (isActiveSurface) onSwipeHour(CoShootHourSwipe.RIGHT) },
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "上一个时间段" },
                enabled = isActiveSurface && hasPreviousDistinct,
            ) { }
            // The hour is zero-padded to two digits, so 9 renders as 09:00.
            Text(
                text = "%02d:00  ·  同一星期几对比".format(state.selectedHour),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
            IconButton(
                onClick = { if (isActiveSurface) onSwipeHour(CoShootHourSwipe.LEFT) },
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "下一个时间段" },
                enabled = isActiveSurface && hasNextDistinct,
            ) { }
        }

        // weight(1f) gives the grid all the height left below the header. The swipe detector sits
        // here, so only drags over the grid change the hour.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(gestureModifier),
        ) {
            // maxWidth.value is the width in dp as a Float, and the layout calculation works in
            // those dp units.
            val availableWidth = maxWidth.value.coerceAtLeast(0f)
            // maxHeight is infinite under an unbounded parent, so the height falls back to 1.8
            // times the width, for example 648 for a width of 360.
            val availableHeight = maxHeight.value
                .takeIf { it.isFinite() && it > 0f }
                ?: (availableWidth * 1.8f)
            // Row and column gaps are derived from the medium spacing token in dp and are reused
            // below for both the layout maths and the actual spacers.
            val spacing = coShootLayoutSpacing(ListenBondSpacing.md.value)
            val layout = calculateCoShootMonthLayout(
                width = availableWidth,
                height = availableHeight,
                rowGap = spacing.rowGap,
                columnGap = spacing.columnGap,
                dates = occurrences,
                participantMode = state.participantMode,
            )

            // The grid scrolls inside the fixed-height box when the computed rows are taller than
            // it, keeping the header visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(scrollModifier),
                verticalArrangement = Arrangement.spacedBy(spacing.rowGap.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                layout.rows.forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(row.height.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A column-gap spacer goes only between cells in COUPLE mode; a row of two
                        // cells gets one spacer, and other modes place cells edge to edge.
                        row.cells.forEachIndexed { index, cell ->
                            if (index > 0 && state.participantMode == CoShootParticipantMode.COUPLE) {
                                Spacer(Modifier.width(spacing.columnGap.dp))
                            }
                            // Each cell's key combines its date, the selected hour and the cell's
                            // owner. These keys feed slot lookup, playback membership and the
                            // callbacks.
                            val slotKey = CoShootSlotKey(
                                date = cell.date,
                                hour = state.selectedHour,
                                owner = cell.owner,
                            )
                            val slot = state.slotState(slotKey)
                            // The add button needs an active surface and must also pass
                            // canShowCoShootCaptureAdd, which weighs the slot, the business day,
                            // the latest capture hour, the scope's validity and capture
                            // capability.
                            val showAdd = isActiveSurface &&
                                canShowCoShootCaptureAdd(
                                    key = slotKey,
                                    slot = slot,
                                    today = state.businessToday,
                                    latestCaptureHour = state.latestCaptureHour,
                                    scopeValid = scopeValid,
                                    captureCapabilityAllowed = state.captureCapabilityAllowed,
                                )
                            // Keying by stableId ties each slot's composition state to its key
                            // rather than its position, so a layout change does not hand one
                            // cell's state to another.
                            key(slotKey.stableId) {
                                // A slot plays only on the active surface and only when its key is
                                // in the remembered playable set.
                                CoShootVideoSlot(
                                    slot = slot,
                                    participantMode = state.participantMode,
                                    isActiveSurface = isActiveSurface,
                                    playbackEnabled = isActiveSurface && slotKey in playableKeys,
                                    scope = scope,
                                    onEditCaption = { onEditCaption(slotKey) },
                                    modifier = Modifier
                                        .width(cell.width.dp)
                                        .height(cell.height.dp),
                                ) {
                                    // The date label sits at the top-end of every cell, whatever
                                    // the slot's status.
                                    Text(
                                        text = monthDateLabel(cell.date),
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(ListenBondSpacing.md),
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    if (showAdd) {
                                        CoShootMonthAddButton(
                                            key = slotKey,
                                            onClick = { if (isActiveSurface) onCapture(slotKey) },
                                            enabled = isActiveSurface,
                                        )
                                    }
                                    // Retry appears only for a failed slot that still has
                                    // renderable content and permits retry. Its click is again
                                    // checked against isActiveSurface.
                                    if (slot.status == CoShootSlotStatus.FAILED && slot.hasRenderableContent && slot.retryAllowed) {
                                        OutlinedButton(
                                            onClick = { if (isActiveSurface) onRetrySlot(slotKey) },
                                            modifier = Modifier
                                                .align(Alignment.TopCenter)
                                                .height(48.dp),
                                            enabled = isActiveSurface,
                                        ) { }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Month and day are written without padding, so 7 March gives "3/7".
 */
private fun monthDateLabel(date: LocalDate): String = "${date.monthValue}/${date.dayOfMonth}"

/**
 * Uses BoxScope as its receiver so it can only be placed inside a slot's box content, and passes
 * its key, click handler and enabled flag on to CoShootAddButton unchanged.
 */
@Composable
private fun BoxScope.CoShootMonthAddButton(
    key: CoShootSlotKey,
    onClick: () -> Unit,
    enabled: Boolean,
) {
    CoShootAddButton(
        key = key,
        onClick = onClick,
        enabled = enabled,
    )
}
