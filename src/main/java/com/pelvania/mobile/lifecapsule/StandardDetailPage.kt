/*
 * Groups a date with its hint label and the slots listed for that day.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

internal data class StandardDetailPage(
    val date: LocalDate,
    val hintLabel: String,
    val slots: List<StandardDetailSlot>,
)
