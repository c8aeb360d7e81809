/*
 * Renders one day's hour page of the co-shoot feature: a header for stepping between hours, then
 * one video slot for SINGLE mode or stacked SELF and PARTNER slots for COUPLE mode. CoShootDayView
 * works out the adjacent hours and the slot keys allowed to play, and passes them down to
 * CoShootDaySlot. CoShootDaySlot decides whether to overlay the capture button, an upload status
 * label or a retry button. Horizontal swipes, header taps, capture, retry and caption edits are
 * all reported through callbacks, and every one of them is gated on isActiveSurface.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.listenBondOnMediaTextColor

@Composable
fun CoShootDayView(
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
    // A horizontal drag across the page switches the selected hour; only on the active surface.
    val touchSurfaceModifier = if (isActiveSurface) {
        val density = LocalDensity.current
        // The detector restarts whenever the date, hour or hour order changes, so a gesture in
        // progress never reads stale page state.
        Modifier.pointerInput(state.selectedDate, state.selectedHour, state.orderedHours) {
            // Zero marks "no event seen yet". The start time is set from the first drag event
            // rather than from onDragStart, which does not provide a timestamp.
            var dragStartedAt = 0L
            var lastDragEventAt = 0L
            var horizontalDragDistance = 0f
            detectHorizontalDragGestures(
                onDragStart = {
                    dragStartedAt = 0L
                    horizontalDragDistance = 0f
                    lastDragEventAt = 0L
                },
                onHorizontalDrag = { change, dragAmount ->
                    if (dragStartedAt == 0L) {
                        dragStartedAt = change.uptimeMillis
                    }
                    lastDragEventAt = change.uptimeMillis
                    horizontalDragDistance += dragAmount
                    change.consume()
                },
                onDragEnd = {
                    val swipe = coShootHourSwipeForGesture(
                        distancePx = horizontalDragDistance,
                        durationMs = (lastDragEventAt - dragStartedAt).coerceAtLeast(1L),
                        minDistancePx = with(density) { 56.dp.toPx() },
                        minVelocityPxPerSecond = with(density) { 600.dp.toPx() },
                    )
                    if (swipe != null) {
                        // A null result means the drag was too short or too slow, and no hour
                        // change is sent.
                        onSwipeHour(swipe)
                    }
                    dragStartedAt = 0L
                    horizontalDragDistance = 0f
                    lastDragEventAt = 0L
                },
                onDragCancel = {
                    dragStartedAt = 0L
                    horizontalDragDistance = 0f
                    lastDragEventAt = 0L
                },
            )
        }
    } else {
        Modifier
    }
    // Vertical scrolling is attached only on the active surface, so an inactive page does not
    // drive the shared scrollState.
    val pagerScrollModifier = if (isActiveSurface) Modifier.verticalScroll(scrollState) else Modifier
    // The spacing is computed once per composition lifetime from the md token and is not
    // recomputed on recomposition.
    val shootLayoutSpacing = remember {
        coShootLayoutSpacing(ListenBondSpacing.md.value)
    }
    val activeSlotKeys = remember(
        state.selectedDate,
        state.selectedHour,
        state.participantMode,
        state.slots,
    ) {
        // The date list holds only the selected date, so only slots of the visible day and hour
        // can come back as playable.
        coShootActivePlaybackSlotKeys(
            dates = listOf(state.selectedDate),
            selectedDate = state.selectedDate,
            hour = state.selectedHour,
            participantMode = state.participantMode,
            slots = state.slots,
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .then(touchSurfaceModifier)
            .then(pagerScrollModifier),
        verticalArrangement = Arrangement.spacedBy(shootLayoutSpacing.rowGap.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val hours = state.orderedHours
        // A RIGHT swipe moves to the previous hour, because swiping right brings in what lies
        // before the current hour.
        val previousHour = adjacentCoShootHour(
            orderedHours = hours,
            currentHour = state.selectedHour,
            swipe = CoShootHourSwipe.RIGHT,
        )
        // A LEFT swipe gives the next hour.
        val nextHour = adjacentCoShootHour(
            orderedHours = hours,
            currentHour = state.selectedHour,
            swipe = CoShootHourSwipe.LEFT,
        )
        // Hour header: previous hour, centered title, next hour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.pageHorizontal),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button is disabled when there is no previous hour or when the lookup resolves
            // to the current hour. The onClick check repeats the surface gate as a guard.
            IconButton(
                onClick = { if (isActiveSurface) onSwipeHour(CoShootHourSwipe.RIGHT) },
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "上一个时间段" },
                enabled = isActiveSurface && previousHour != null && previousHour != state.selectedHour,
            ) {
                Icon(Icons.Rounded.ChevronLeft, contentDescription = null)
            }
            // Zero-padded to two digits, so hour 7 renders as "07:00". This uses the default
            // locale.
            val centerTitle = String.format("%02d:00", state.selectedHour)
            Text(
                text = centerTitle,
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(
                onClick = { if (isActiveSurface) onSwipeHour(CoShootHourSwipe.LEFT) },
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "下一个时间段" },
                enabled = isActiveSurface && nextHour != null && nextHour != state.selectedHour,
            ) {
                Icon(Icons.Rounded.ChevronRight, contentDescription = null)
            }
        }

        when (state.participantMode) {
            CoShootParticipantMode.SINGLE -> {
                // Solo mode shows only the user's own slot.
                val key = CoShootSlotKey(state.selectedDate, state.selectedHour, CoShootOwner.SELF)
                CoShootDaySlot(
                    key = key,
                    slot = state.slotState(key),
                    uiState = state,
                    scope = scope,
                    scopeValid = scopeValid,
                    isActiveSurface = isActiveSurface,
                    playbackEnabled = isActiveSurface && key in activeSlotKeys,
                    onCapture = onCapture,
                    onRetrySlot = onRetrySlot,
                    onEditCaption = onEditCaption,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            CoShootParticipantMode.COUPLE -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(shootLayoutSpacing.rowGap.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // SELF is laid out above PARTNER, in the order of this list.
                    listOf(CoShootOwner.SELF, CoShootOwner.PARTNER).forEach { owner ->
                        val key = CoShootSlotKey(state.selectedDate, state.selectedHour, owner)
                        CoShootDaySlot(
                            key = key,
                            slot = state.slotState(key),
                            uiState = state,
                            scope = scope,
                            scopeValid = scopeValid,
                            isActiveSurface = isActiveSurface,
                            playbackEnabled = isActiveSurface && key in activeSlotKeys,
                            onCapture = onCapture,
                            onRetrySlot = onRetrySlot,
                            onEditCaption = onEditCaption,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CoShootDaySlot(
    key: CoShootSlotKey,
    slot: CoShootSlotState,
    uiState: CoShootUiState,
    scope: CoShootScope?,
    scopeValid: Boolean,
    isActiveSurface: Boolean,
    playbackEnabled: Boolean,
    onCapture: (CoShootSlotKey) -> Unit,
    onRetrySlot: (CoShootSlotKey) -> Unit,
    onEditCaption: (CoShootSlotKey) -> Unit,
    modifier: Modifier,
) {
    // Because of the short-circuit, the capture-eligibility helper runs only on the active
    // surface.
    val canAdd = isActiveSurface && canShowCoShootCaptureAdd(
        key = key,
        slot = slot,
        today = uiState.businessToday,
        latestCaptureHour = uiState.latestCaptureHour,
        scopeValid = scopeValid,
        captureCapabilityAllowed = uiState.captureCapabilityAllowed,
    )

    // The 16:9 ratio derives the height from the full width. A 360 dp wide slot is 202.5 dp tall.
    CoShootVideoSlot(
        slot = slot,
        participantMode = uiState.participantMode,
        isActiveSurface = isActiveSurface,
        playbackEnabled = playbackEnabled,
        scope = scope,
        onEditCaption = { onEditCaption(key) },
        modifier = modifier.aspectRatio(16f / 9f),
    ) {
        // The overlay lambda runs in BoxScope, which is what allows the align modifiers below.
        if (canAdd) {
            CoShootAddButton(
                key = key,
                onClick = { if (isActiveSurface) onCapture(key) },
                enabled = isActiveSurface,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // The status label appears only while the slot is PENDING or UPLOADING, with different
        // text for each of those two states.
        if (slot.status == CoShootSlotStatus.PENDING || slot.status == CoShootSlotStatus.UPLOADING) {
            Text(
                text = if (slot.status == CoShootSlotStatus.UPLOADING) "正在上传" else "等待上传",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = ListenBondSpacing.md),
                color = listenBondOnMediaTextColor(0.92f),
                fontSize = ListenBondTypeScale.font11,
            )
        }

        // Retry is offered only for a failed slot that still has renderable content and whose
        // state allows a retry.
        if (slot.status == CoShootSlotStatus.FAILED && slot.hasRenderableContent && slot.retryAllowed) {
            // The 48 dp height gives the retry button a standard minimum touch target.
            OutlinedButton(
                onClick = { if (isActiveSurface) onRetrySlot(key) },
                modifier = Modifier.align(Alignment.TopCenter).height(48.dp),
                enabled = isActiveSurface,
            ) {
                Text("重试")
            }
        }
    }
}

/**
 * A circular add control with a label under it, sized to at least 64 dp square. Its accessibility
 * description names the slot's date and hour.
 */
@Composable
fun BoxScope.CoShootAddButton(
    key: CoShootSlotKey,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val buttonModifier = modifier
        .sizeIn(
            minWidth = 64.dp,
            minHeight = 64.dp,
        )
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .semantics(mergeDescendants = false) {
            // The hour uses the same padding as the header, so hour 14 is read as "14:00".
            contentDescription = "在${key.date} ${String.format("%02d:00", key.hour)}拍摄"
            role = Role.Button
            // Marks the node disabled so accessibility services report it as unavailable, matching
            // the disabled clickable.
            if (!enabled) disabled()
        }
    Box(modifier = buttonModifier, contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // A 56 dp primary-colored circle holds a 28 dp plus icon, with the text label placed
            // below it in the column.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
            Text(
                text = "拍摄",
                color = listenBondOnMediaTextColor(0.92f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
