/*
 * Holds the pure helpers behind the co-shoot view model. One overlays locally pending uploads onto
 * slots loaded from the server. One indexes which hours hold content for each date. One turns
 * failures into user-facing Chinese messages, and one builds the starting UI state from a clock
 * and zone.
 */
@file:JvmName("CoShootViewModelKt")

package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LocalUploadFailureKind
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/**
 * With preservePendingUploads false the loaded map comes back unchanged. Otherwise each local slot
 * that has renderable content and is PENDING, UPLOADING or FAILED replaces its key's entry with
 * mergeCoShootPendingSlotState(loaded entry, or null if absent, local). Loaded entries with no
 * such local slot stay as they are.
 */
fun mergeCoShootLoadedSlotsWithLocalProjection(
    loadedSlots: Map<CoShootSlotKey, CoShootSlotState>,
    localSlots: Map<CoShootSlotKey, CoShootSlotState>,
    preservePendingUploads: Boolean,
): Map<CoShootSlotKey, CoShootSlotState> {
    if (!preservePendingUploads) return loadedSlots
    return localSlots.values
        .asSequence()
        .filter { slot ->
            slot.hasRenderableContent &&
                slot.status in setOf(
                    CoShootSlotStatus.PENDING,
                    CoShootSlotStatus.UPLOADING,
                    CoShootSlotStatus.FAILED,
                )
        }
        .fold(loadedSlots) { merged, local ->
            merged + (local.key to mergeCoShootPendingSlotState(merged[local.key], local))
        }
}

/**
 * Example: renderable non-deleted slots on date D at hours 9, 3, 9 give D to [3, 9]. Dates with no
 * qualifying slot are left out of the map.
 */
internal fun coShootContentHoursByDate(
    slots: Iterable<CoShootSlotState>,
): Map<LocalDate, List<Int>> {
    return slots
        .filter { it.hasRenderableContent && it.status != CoShootSlotStatus.DELETED }
        .groupBy { it.key.date }
        .mapValues { (_, dateSlots) ->
            dateSlots.map { it.key.hour }.distinct().sorted()
        }
}

internal fun coShootDisplayError(error: Throwable): String {
    if (error is CoShootScopeUnavailableException) {
        // A null or blank message falls back to a generic "co-shoot temporarily unavailable, retry
        // later" text.
        return error.message?.takeIf(String::isNotBlank) ?: "当前同拍暂时不可用，请稍后重试。"
    }
    // Any failure kind not listed here gets the network-unavailable message, which says the video
    // is kept and can be retried.
    return when (classifyCoShootUploadFailure(error).kind) {
        LocalUploadFailureKind.LOCAL_FILE_MISSING, LocalUploadFailureKind.LOCAL_FILE_EMPTY ->
            "本地视频不可用，请重新拍摄。"
        LocalUploadFailureKind.MIME_TYPE_REJECTED,
        LocalUploadFailureKind.DURATION_TOO_LONG,
        LocalUploadFailureKind.SERVER_VALIDATION_FAILED,
        LocalUploadFailureKind.QUOTA_EXCEEDED,
        -> "这段视频不符合当前拍摄规则，请重新拍摄。"
        LocalUploadFailureKind.RELATIONSHIP_NOT_ACTIVE,
        LocalUploadFailureKind.SPACE_UNAVAILABLE,
        -> "关系空间已变化，视频已保留，修复关系后可重试。"
        LocalUploadFailureKind.SESSION_REFRESH_FAILED -> "登录状态已变化，请重新登录后重试。"
        LocalUploadFailureKind.SLOT_CONFLICT -> "该时间段已有内容，请刷新后确认。"
        else -> "网络暂时不可用，视频已保留，可重试。"
    }
}

// The scope reader a view model falls back to: the app's space gate.
internal val currentCoShootScopeReader: (() -> CoShootScope?)? = { SpaceGateRuntime.current?.coShootScopeOrNull }

/**
 * Starts in single-participant day view with hour 0 selected. Both the selected date and today are
 * the clock's current instant converted to a date in the given zone.
 */
internal fun initialCoShootUiState(
    clock: Clock,
    zone: ZoneId,
): CoShootUiState {
    return CoShootUiState(
        participantMode = CoShootParticipantMode.SINGLE,
        viewMode = CoShootViewMode.DAY,
        selectedDate = clock.instant().atZone(zone).toLocalDate(),
        businessToday = clock.instant().atZone(zone).toLocalDate(),
        selectedHour = 0,
    )
}
