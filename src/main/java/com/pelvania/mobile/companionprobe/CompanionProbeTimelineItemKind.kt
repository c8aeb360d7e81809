/*
 * Names the four timeline entry kinds, each paired with its snake_case wireValue string.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeTimelineItemKind(val wireValue: String) {
    PROBE_TURN("probe_turn"),
    SESSION_MESSAGE("session_message"),
    REPLY_CANDIDATE("reply_candidate"),
    TERMINAL_NOTICE("terminal_notice"),
}
