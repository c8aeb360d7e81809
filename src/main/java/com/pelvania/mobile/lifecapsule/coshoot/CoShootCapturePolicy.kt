/*
 * Pure rule helpers for co-shoot capture. They cover clip length and countdown options with
 * fallbacks, camera bind fallback order, zoom steps, the 16:9 landscape check, and which recorded
 * slots loop or get active players. Gate functions compare a caller's saved slot key, status,
 * scope and generation counters against current values, so results from an earlier capture or load
 * are rejected. Playback selection first keeps slots with renderable content through
 * coShootAutoLoopSlotKeys, then coShootActivePlaybackSlotKeys ranks and trims them.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.lifeCapsuleZoomRatioAfterGesture
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

const val CO_SHOOT_CAPTURE_DURATION_SECONDS = 2

const val CO_SHOOT_DEFAULT_USES_FRONT_CAMERA = false

val CO_SHOOT_CAPTURE_DURATION_OPTIONS = listOf(2, 3, 5)

val CO_SHOOT_CAPTURE_COUNTDOWN_OPTIONS = listOf(0, 3, 5)

/**
 * Any value other than 2, 3 or 5 falls back to 2; for example, 4 becomes 2.
 */
fun normalizeCoShootCaptureDurationSeconds(value: Int): Int = if (value in CO_SHOOT_CAPTURE_DURATION_OPTIONS) {
    value
} else {
    CO_SHOOT_CAPTURE_DURATION_SECONDS
}

/**
 * An out-of-range index, negative ones included, yields 0, meaning no countdown.
 */
fun coShootCaptureCountdownSeconds(modeIndex: Int): Int {
    return CO_SHOOT_CAPTURE_COUNTDOWN_OPTIONS.getOrElse(modeIndex) { 0 }
}

/**
 * The label is chosen from the resolved seconds, so an unknown index gets the same label as 0.
 */
fun coShootCaptureCountdownLabel(modeIndex: Int): String {
    return when (coShootCaptureCountdownSeconds(modeIndex)) {
        0 -> "关"
        3 -> "3秒"
        5 -> "5秒"
        else -> "关"
    }
}

/**
 * Cycles 0→1→2→0. A negative index is treated as 0 first, so -5 gives 1, and mod keeps the result
 * within 0..2.
 */
fun coShootCaptureNextCountdownMode(modeIndex: Int): Int {
    return (modeIndex.coerceAtLeast(0) + 1).mod(CO_SHOOT_CAPTURE_COUNTDOWN_OPTIONS.size)
}

const val CO_SHOOT_CAPTURE_MIN_ZOOM_RATIO = 1f

const val CO_SHOOT_CAPTURE_MAX_ZOOM_RATIO = 4f

private const val CO_SHOOT_LANDSCAPE_ASPECT_TOLERANCE = .02

fun coShootCaptureControlPlacement(): CoShootCaptureControlPlacement = CoShootCaptureControlPlacement.SHORT_EDGE

fun coShootCaptureProgressOrientation(): CoShootCaptureProgressOrientation = CoShootCaptureProgressOrientation.VERTICAL

fun coShootCaptureControlLayout(): CoShootCaptureControlLayout {
    return CoShootCaptureControlLayout(
        utilitiesAboveShutter = listOf(CoShootCaptureUtility.FLASH, CoShootCaptureUtility.TIMER),
        utilitiesBelowShutter = listOf(CoShootCaptureUtility.FLIP_CAMERA),
        shutterCentered = true
    )
}

/**
 * Returns false for IDLE, STAGING and UPLOADING, so only these three states remove the preview on
 * cancel.
 */
fun shouldDeleteCoShootCapturePreviewOnCancel(status: CoShootCaptureStatus): Boolean = status == CoShootCaptureStatus.CAPTURING ||
    status == CoShootCaptureStatus.PREVIEWING ||
    status == CoShootCaptureStatus.FAILED

/**
 * With the front camera requested, the only fallback is the default back camera. With the back
 * camera requested, default front is appended only when the device has one.
 */
fun coShootCameraBindCandidates(
    usingFrontCamera: Boolean,
    hasFrontCamera: Boolean
): List<CoShootCameraBindCandidate> {
    return if (usingFrontCamera) {
        listOf(
            CoShootCameraBindCandidate.REQUESTED,
            CoShootCameraBindCandidate.DEFAULT_BACK
        )
    } else {
        buildList {
            add(CoShootCameraBindCandidate.REQUESTED)
            add(CoShootCameraBindCandidate.DEFAULT_BACK)
            if (hasFrontCamera) {
                add(CoShootCameraBindCandidate.DEFAULT_FRONT)
            }
        }
    }.distinct()
}

fun coShootZoomRatioAfterGesture(
    currentRatio: Float,
    zoomChange: Float
): Float = lifeCapsuleZoomRatioAfterGesture(currentRatio, zoomChange)

fun coShootAccessibleZoomRatio(
    currentRatio: Float,
    increase: Boolean
): Float? {
    // Steps by 0.5 and clamps to 1..4; for example, increasing from 3.8 gives 4.3, which clamps to
    // 4.
    val target = (currentRatio + if (increase) .5f else -.5f).coerceIn(
        CO_SHOOT_CAPTURE_MIN_ZOOM_RATIO,
        CO_SHOOT_CAPTURE_MAX_ZOOM_RATIO
    )
    // Null means the clamp left the ratio unchanged, as when increasing at 4.
    return target.takeIf { it != currentRatio }
}

fun coShootAutoLoopSlotKeys(
    dates: List<LocalDate>,
    hour: Int,
    participantMode: CoShootParticipantMode,
    slots: Map<CoShootSlotKey, CoShootSlotState>
): Set<CoShootSlotKey> {
    // Couple mode checks both owners for each date; single mode checks only SELF.
    val owners = if (participantMode == CoShootParticipantMode.COUPLE) {
        listOf(CoShootOwner.SELF, CoShootOwner.PARTNER)
    } else {
        listOf(CoShootOwner.SELF)
    }
    return dates
        .flatMap { date ->
            owners.map { owner -> CoShootSlotKey(date = date, hour = hour, owner = owner) }
        }
        .filter { slots[it]?.hasRenderableContent == true }
        .toSet()
}

fun coShootActivePlaybackSlotKeys(
    dates: List<LocalDate>,
    selectedDate: LocalDate,
    hour: Int,
    participantMode: CoShootParticipantMode,
    slots: Map<CoShootSlotKey, CoShootSlotState>,
    maxActivePlayers: Int = 2
): Set<CoShootSlotKey> {
    if (maxActivePlayers <= 0) return emptySet()
    // Ranking puts the selected date first, then dates nearer by absolute day count, then SELF
    // before PARTNER, then the earlier date. With the 10th selected, the 9th and 11th are both 1
    // day away, so the 9th wins.
    val orderedSlots = compareBy<CoShootSlotKey>(
        { if (it.date == selectedDate) 0 else 1 },
        { abs(ChronoUnit.DAYS.between(selectedDate, it.date)) },
        { if (it.owner == CoShootOwner.SELF) 0 else 1 },
        { it.date }
    )
    return coShootAutoLoopSlotKeys(dates, hour, participantMode, slots)
        .sortedWith(orderedSlots)
        .take(maxActivePlayers)
        .toSet()
}

fun coShootPlaybackUsesCenterCrop(participantMode: CoShootParticipantMode): Boolean = when (participantMode) {
    CoShootParticipantMode.SINGLE,
    CoShootParticipantMode.COUPLE -> true
}

fun isCoShootLandscape16By9(width: Int, height: Int, rotationDegrees: Int): Boolean {
    if (width <= 0 || height <= 0) return false
    // Normalizes any angle into 0..359; for example, -90 becomes 270.
    val rotation = ((rotationDegrees % 360) + 360) % 360
    val displayWidth = if (rotation == 90 || rotation == 270) height else width
    val displayHeight = if (rotation == 90 || rotation == 270) width else height
    // Portrait frames fail. 1920x1080 gives 1.7778, within 0.02 of 16/9, and 1080x1920 rotated 90
    // swaps to the same.
    if (displayWidth < displayHeight) return false
    return abs(displayWidth.toDouble() / displayHeight - 16.0 / 9.0) <= CO_SHOOT_LANDSCAPE_ASPECT_TOLERANCE
}

fun canAcceptCoShootCapturePreview(
    captureState: CoShootCaptureState,
    key: CoShootSlotKey,
    localPreviewUri: String,
    generation: Long,
    scopeValid: Boolean
): Boolean {
    // Requires the same slot, the CAPTURING status and the same generation, so a late preview from
    // a cancelled or restarted capture is ignored.
    return scopeValid &&
        localPreviewUri.isNotBlank() &&
        captureState.activeSlot == key &&
        captureState.status == CoShootCaptureStatus.CAPTURING &&
        captureState.generation == generation
}

fun canShowCoShootCaptureAdd(
    key: CoShootSlotKey,
    slot: CoShootSlotState,
    today: LocalDate,
    latestCaptureHour: Int?,
    scopeValid: Boolean,
    captureCapabilityAllowed: Boolean
): Boolean {
    // Only the user's own empty slot for today at the latest capture hour qualifies; a null latest
    // hour never matches.
    return scopeValid &&
        captureCapabilityAllowed &&
        key.owner == CoShootOwner.SELF &&
        key.date == today &&
        key.hour == latestCaptureHour &&
        slot.key == key &&
        slot.status == CoShootSlotStatus.EMPTY &&
        !slot.hasRenderableContent
}

fun coShootOperationIsCurrent(
    expectedScopeKey: String,
    currentScopeKey: String?,
    expectedLoadGeneration: Long,
    currentLoadGeneration: Long,
    expectedOperationGeneration: Long,
    currentOperationGeneration: Long
): Boolean {
    // All three must match, and a null current scope never equals the non-null expected key.
    return expectedScopeKey == currentScopeKey &&
        expectedLoadGeneration == currentLoadGeneration &&
        expectedOperationGeneration == currentOperationGeneration
}

fun coShootFlashEnabledAfterCameraFlip(
    currentFlashEnabled: Boolean,
    nextUsesFrontCamera: Boolean
): Boolean = currentFlashEnabled && !nextUsesFrontCamera
