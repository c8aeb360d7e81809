/*
 * Draws the relationship ring and drives its navigation. RelationshipRingScreen derives the rings
 * for the chosen level and period from the curve set. It keeps the selected year, year curve,
 * month curve, ring and dimension in remembered state. It shows a header, level chips and a period
 * row, then an error, a spinner or the chart. Period steps go through one lambda that reports
 * whether it moved, and the previous and next buttons share it with the chart's swipe.
 */
package com.pelvania.mobile.app

import android.graphics.Paint
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.records.AvatarMonogram
import com.pelvania.mobile.relationshipring.RelationshipRingFeedbackReason

/**
 * The relationship ring: one ring per period of the selected level (years, the months of the
 * selected year, or the weeks of the selected month), both people's dimension values on each
 * ring. Tapping a ring selects it, tapping a point of the selected ring selects that dimension,
 * a horizontal swipe or the arrows step the period, and a pinch spreads the rings.
 */
@Composable
fun RelationshipRingScreen(
    currentDisplayName: String?,
    currentAvatarUrl: String?,
    counterpartyDisplayName: String?,
    counterpartyAvatarUrl: String?,
    curveSet: RelationshipRingCurveSet?,
    modifier: Modifier = Modifier,
    activeSurfaceReady: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    onLevelSelected: (RelationshipRingViewLevel) -> Unit,
    onRetry: () -> Unit,
    targetDate: String?,
    selectedLevelName: String,
    onPeriodUnavailable: (RelationshipRingPeriodDirection) -> Unit = {},
    onFeedback: ((curveId: String, dimensionKey: String, reason: RelationshipRingFeedbackReason) -> Unit)? = null,
    feedbackMessage: String? = null,
) {
    // A level name that does not parse falls back to YEAR_MONTH.
    val level = relationshipRingViewLevelFromNavigation(selectedLevelName) ?: RelationshipRingViewLevel.YEAR_MONTH
    // A null set becomes a default-built RelationshipRingCurveSet, so nothing below has to handle
    // null.
    val set = curveSet ?: RelationshipRingCurveSet()
    // Year keys are the first four characters of each periodStart, deduplicated in list order:
    // "2024-01-01" and "2024-07-01" give the single key "2024".
    val yearPeriodKeys = set.yearCurves.map { it.periodStart.take(4) }.distinct()
    // Reset when the keys or targetDate change. It takes the target's year if a curve has it, else
    // the last key, else null. With keys 2023 and 2024 and targetDate "2022-05-10", 2024 is
    // selected.
    val selectedYearKey = remember(yearPeriodKeys, targetDate) {
        mutableStateOf(targetDate?.take(4)?.takeIf { it in yearPeriodKeys } ?: yearPeriodKeys.lastOrNull())
    }
    // Keyed on the set, so a new set re-selects the last year curve, or the month map's last key
    // when there are no year curves.
    val selectedYearCurveId = remember(set) { mutableStateOf(set.yearCurves.lastOrNull()?.curveId ?: set.monthCurvesByYearCurveId.keys.lastOrNull()) }
    // Also keyed on the selected year curve, so stepping the year resets the month to that year's
    // last month curve.
    val selectedMonthCurveId = remember(set, selectedYearCurveId.value) {
        mutableStateOf(selectedYearCurveId.value?.let(set::monthCurvesFor)?.lastOrNull()?.curveId ?: set.weekCurvesByMonthCurveId.keys.lastOrNull())
    }
    val monthCurves = selectedYearCurveId.value?.let(set::monthCurvesFor).orEmpty()
    // Rings for the level are one of three lists. YEAR_MONTH shows the year curves whose key is
    // the selected year, MONTH_WEEK the month curves of the selected year curve, and WEEK_DAY the
    // week curves of the selected month curve. A null selection gives no rings.
    val curves = when (level) {
        RelationshipRingViewLevel.YEAR_MONTH -> set.yearCurves.filter { it.periodStart.take(4) == selectedYearKey.value }
        RelationshipRingViewLevel.MONTH_WEEK -> monthCurves
        RelationshipRingViewLevel.WEEK_DAY -> selectedMonthCurveId.value?.let(set::weekCurvesFor).orEmpty()
    }
    // Whenever the ring list changes, the selection resets to its last ring, or to an empty id
    // when there are none.
    val selectedCurveId = remember(curves) { mutableStateOf(curves.lastOrNull()?.curveId.orEmpty()) }
    // Unkeyed, so the chosen dimension survives level and period changes.
    val selectedDimension = remember { mutableStateOf(RelationshipRingDimension.entries.first()) }
    // Returns whether the period moved; a refused move reports the direction to
    // onPeriodUnavailable and changes nothing.
    val onNavigatePeriod: (RelationshipRingPeriodDirection) -> Boolean = { direction ->
        if (!relationshipRingCanNavigatePeriod(
                level, direction, yearPeriodKeys, selectedYearKey.value, set.yearCurves,
                selectedYearCurveId.value, monthCurves, selectedMonthCurveId.value,
            )
        ) {
            onPeriodUnavailable(direction)
            false
        } else {
            when (level) {
                RelationshipRingViewLevel.YEAR_MONTH -> {
                    // Reached only after relationshipRingCanNavigatePeriod accepted the move. With
                    // keys 2022, 2023 and 2024 and 2023 selected, NEXT reads index 1 + 1 and
                    // selects 2024.
                    val index = yearPeriodKeys.indexOf(selectedYearKey.value)
                    selectedYearKey.value = yearPeriodKeys[if (direction == RelationshipRingPeriodDirection.NEXT) index + 1 else index - 1]
                }
                // Changing the year curve re-keys the month selection above, and so re-derives
                // monthCurves, curves and the selected ring.
                RelationshipRingViewLevel.MONTH_WEEK -> selectedYearCurveId.value =
                    adjacentRelationshipRingCurve(set.yearCurves, selectedYearCurveId.value, direction)?.curveId
                // Moves only among the selected year's months, never into another year.
                RelationshipRingViewLevel.WEEK_DAY -> selectedMonthCurveId.value =
                    adjacentRelationshipRingCurve(monthCurves, selectedMonthCurveId.value, direction)?.curveId
            }
            true
        }
    }
    // Uses the selected ring's label, else the label of the period that holds this level's rings,
    // else empty.
    val periodLabel = curves.firstOrNull { it.curveId == selectedCurveId.value }?.periodLabel
        ?: when (level) {
            RelationshipRingViewLevel.YEAR_MONTH -> selectedYearKey.value
            RelationshipRingViewLevel.MONTH_WEEK -> set.yearCurves.firstOrNull { it.curveId == selectedYearCurveId.value }?.periodLabel
            RelationshipRingViewLevel.WEEK_DAY -> monthCurves.firstOrNull { it.curveId == selectedMonthCurveId.value }?.periodLabel
        }.orEmpty()

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Names are joined with " · " after nulls are dropped, so a missing name leaves the other
        // one alone.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val accent = MaterialTheme.colorScheme.primary
            AvatarMonogram(currentDisplayName.orEmpty(), currentAvatarUrl, size = 32.dp, accent = accent)
            Text(
                text = listOfNotNull(currentDisplayName, counterpartyDisplayName).joinToString(" · "),
                style = MaterialTheme.typography.titleMedium,
            )
            AvatarMonogram(counterpartyDisplayName.orEmpty(), counterpartyAvatarUrl, size = 32.dp, accent = accent)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip only reports the option; the level shown changes when selectedLevelName comes
            // back changed.
            RelationshipRingViewLevel.entries.forEach { option ->
                FilterChip(
                    selected = option == level,
                    onClick = { onLevelSelected(option) },
                    label = { Text(option.chipLabel()) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val previous = remember(onNavigatePeriod) { RelationshipRingPreviousPeriodAction(onNavigatePeriod) }
            val next = remember(onNavigatePeriod) { RelationshipRingNextPeriodAction(onNavigatePeriod) }
            IconButton(onClick = { previous() }, content = `ComposableSingletons$RelationshipRingScreenKt`.`lambda-1`)
            AnimatedContent(
                targetState = periodLabel,
                modifier = Modifier.weight(1f),
                label = "ring-period",
                content = `ComposableSingletons$RelationshipRingScreenKt`.`lambda-2`,
            )
            IconButton(onClick = { next() }, content = `ComposableSingletons$RelationshipRingScreenKt`.`lambda-3`)
        }
        when {
            // An error wins over loading, and loading wins over the chart. With none of them and
            // no rings, nothing shows below the period row.
            errorMessage != null -> {
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
                if (activeSurfaceReady) Button(onClick = onRetry, content = `ComposableSingletons$RelationshipRingScreenKt`.`lambda-4`)
            }
            isLoading -> CircularProgressIndicator()
            curves.isNotEmpty() -> {
                // Tapping a ring changes only the ring; tapping a point changes both the ring and
                // the dimension.
                RelationshipRingChart(
                    curves = curves,
                    selectedCurveId = selectedCurveId.value,
                    selectedDimension = selectedDimension.value,
                    onSelectCurve = { selectedCurveId.value = it.curveId },
                    onSelectPoint = { curve, dimension ->
                        selectedCurveId.value = curve.curveId
                        selectedDimension.value = dimension
                    },
                    onNavigatePeriod = onNavigatePeriod,
                )
                // If the selected ring has no point for the selected dimension, neither the detail
                // nor the feedback row appears.
                curves.firstOrNull { it.curveId == selectedCurveId.value }
                    ?.dimensions?.firstOrNull { it.dimension == selectedDimension.value }
                    ?.let { point ->
                        Text(
                            "${point.dimension.displayName}：${currentDisplayName.orEmpty()} ${point.personA.displayText}" +
                                " · ${counterpartyDisplayName.orEmpty()} ${point.personB.displayText}",
                        )
                        // One button per feedback reason, labelled with its wire value, sending
                        // the selected ring's id and the dimension's analytics key.
                        if (onFeedback != null) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            RelationshipRingFeedbackReason.entries.forEach { reason ->
                                TextButton(onClick = { onFeedback(selectedCurveId.value, point.dimension.analyticsKey, reason) }) {
                                    Text(reason.wireValue)
                                }
                            }
                        }
                        feedbackMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
            }
        }
    }
}

/**
 * Draws the rings on a square canvas and turns taps, pinches and swipes into callbacks. Drawing
 * and tap testing get the same rings, selection, spacing and pixel offsets, so hits match what is
 * drawn.
 */
@Composable
private fun RelationshipRingChart(
    curves: List<RelationshipRingCurve>,
    selectedCurveId: String,
    selectedDimension: RelationshipRingDimension,
    onSelectCurve: (RelationshipRingCurve) -> Unit,
    onSelectPoint: (RelationshipRingCurve, RelationshipRingDimension) -> Unit,
    onNavigatePeriod: (RelationshipRingPeriodDirection) -> Boolean,
) {
    val density = LocalDensity.current
    val colorScheme = MaterialTheme.colorScheme
    val haptics = LocalHapticFeedback.current
    val ringSpacingScaleTarget = remember { mutableFloatStateOf(1f) }
    val lastZoomDelta = remember { mutableFloatStateOf(0f) }
    val zoomLevelTriggered = remember { mutableStateOf(false) }
    val animatedRingSpacingScale = animateFloatAsState(ringSpacingScaleTarget.floatValue, label = "ring-spacing")
    // Keeps only the latest zoom, as a delta from 1, and flags that a zoom happened; pan and
    // rotation are ignored. A zoomChange of 1.05 stores 0.05, and one of 0.9 stores about -0.1.
    val transformState = rememberTransformableState { zoomChange, _, _ ->
        lastZoomDelta.floatValue = zoomChange - 1f
        zoomLevelTriggered.value = true
    }
    val transformInProgress = remember(transformState) { RelationshipRingTransformInProgress(transformState) }
    // Each change of the in-progress flag goes to RelationshipRingZoomEndCollector, together with
    // the target, delta and flag set above. The effect is keyed on transformState, so one
    // collector runs per state.
    LaunchedEffect(transformState) {
        snapshotFlow { transformInProgress() }.collect(
            RelationshipRingZoomEndCollector(ringSpacingScaleTarget, lastZoomDelta, zoomLevelTriggered),
        )
    }
    val chartColors = RelationshipRingChartColors(
        self = colorScheme.primary,
        partner = colorScheme.tertiary,
        selected = RelationshipRingWoodHighlight,
        inactive = RelationshipRingInk,
        label = colorScheme.onSurface,
    )
    // Remembered per density, with 11sp converted to pixels; its colour is set again below on each
    // composition.
    val labelPaint = remember(density) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = with(density) { 11.sp.toPx() } }
    }
    // Falls back to the last ring when the id matches none. curves.last() relies on the caller
    // composing the chart only when curves is not empty.
    val selectedCurve = curves.firstOrNull { it.curveId == selectedCurveId } ?: curves.last()
    // These pixel offsets go to both the drawing and the tap handler, so the selected ring's drawn
    // position and its hit area agree.
    val selectedRingOutwardPx = with(density) { 6.dp.toPx() }
    val ringStrokeClearancePx = with(density) { 2.dp.toPx() }
    val drawRings = RingCanvasDrawLambda(
        transformState, ringSpacingScaleTarget, animatedRingSpacingScale, curves, selectedCurve.curveId,
        selectedRingOutwardPx, ringStrokeClearancePx, chartColors, selectedDimension, 0f, colorScheme, labelPaint.apply {
            color = chartColors.label.toArgb()
        },
    )
    // The tap handler restarts when the rings, the selected ring or the animated spacing change,
    // so hit tests use current geometry.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .transformable(transformState)
            .pointerInput(curves, selectedCurve, animatedRingSpacingScale.value) {
                ringCanvasTapGestures(
                    transformState, curves, selectedCurve, selectedRingOutwardPx, ringStrokeClearancePx,
                    with(density) { 18.dp.toPx() }, onSelectPoint, onSelectCurve, ringSpacingScaleTarget,
                    animatedRingSpacingScale, selectedCurve.curveId, with(density) { 14.dp.toPx() },
                )
            }
            .pointerInput(onNavigatePeriod) {
                // The swipe handler restarts only when onNavigatePeriod changes, and it gets the
                // haptics handle.
                detectRelationshipRingPeriodSwipe(with(density) { 72.dp.toPx() }, onNavigatePeriod, haptics)
            },
        onDraw = drawRings,
    )
}

private fun RelationshipRingViewLevel.chipLabel(): String = when (this) {
    RelationshipRingViewLevel.YEAR_MONTH -> "年"
    RelationshipRingViewLevel.MONTH_WEEK -> "月"
    RelationshipRingViewLevel.WEEK_DAY -> "周"
}
