/*
 * Declares five distinct outcome values for processing one realtime event.
 */
package com.pelvania.mobile.call

enum class RealtimeEventProcessingResult {
    CLAIMED,
    HANDLED,
    ALREADY_PROCESSED,
    IN_FLIGHT,
    INVALID,
}
