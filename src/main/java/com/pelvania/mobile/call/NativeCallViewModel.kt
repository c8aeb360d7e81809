package com.pelvania.mobile.call

internal val SOFT_TERMINAL_EVENT_TYPES: Set<String> = setOf(
    "handled_elsewhere",
    "rejected",
    "declined",
    "cancelled",
    "missed",
    "ended",
)

/**
 * Start and resume both become "resume". Unknown actions are trimmed but keep their case, so "
 * Seek " becomes "Seek".
 */
internal fun normalizeNativeCoReadingControlAction(action: String): String {
    return when (action.trim().lowercase()) {
        "start_recording",
        "resume_recording",
        -> "resume"
        "pause_recording" -> "pause"
        "pause_preview" -> "pause_preview"
        "play_preview" -> "play_preview"
        "seek_preview" -> "seek_preview"
        "rewind_to_segment" -> "rewind"
        "finish_recording" -> "preview"
        else -> action.trim()
    }
}

/**
 * A null state matches neither value, giving false.
 */
fun isNativeCoReadingPreviewState(controlState: String?): Boolean {
    return controlState.equals("preview", ignoreCase = true)
        || controlState.equals("previewing", ignoreCase = true)
}

fun resolveNativeCallCounterpartPresentation(
    displayName: String?,
    remark: String?,
    avatarUrl: String?,
): NativeCallCounterpartPresentation {
    // Blank or whitespace-only values become null, and a nonblank remark wins over the display
    // name.
    val normalizedDisplayName = displayName?.trim().orEmpty().ifBlank { null }
    val normalizedRemark = remark?.trim().orEmpty().ifBlank { null }
    return NativeCallCounterpartPresentation(
        displayName = normalizedRemark ?: normalizedDisplayName,
        avatarUrl = avatarUrl?.trim().orEmpty().ifBlank { null },
    )
}

fun hasActiveNativeCallRoom(
    callState: NativeCallState?,
    roomActive: Boolean,
): Boolean {
    if (!roomActive) {
        return false
    }
    // No call state means no active room, even if roomActive is true.
    val status = callState?.status ?: return false
    return status == "connecting" || status == "joined"
}

/**
 * Covers the same six types as SOFT_TERMINAL_EVENT_TYPES, and any other type yields no toast.
 */
fun terminalToastMessageForEventType(eventType: String): String? {
    return when (eventType.trim().lowercase()) {
        "missed" -> "通话未接通"
        "rejected", "declined" -> "通话已拒绝"
        "cancelled" -> "通话已取消"
        "ended" -> "通话已结束"
        "handled_elsewhere" -> "通话已在其他设备接起"
        else -> null
    }
}
