/*
 * Holds one moment as an Instant together with its calendar date and hour of day.
 */
package com.pelvania.mobile.debug

import java.time.Instant
import java.time.LocalDate

internal data class NativeDebugLifeCapsuleTime(
    val date: LocalDate,
    val hour: Int,
    val instant: Instant,
)
