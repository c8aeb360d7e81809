/*
 * Pairs one date and owner with a rect, plus source and black-fill flags.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

data class CoShootExportCell(
    val date: LocalDate,
    val owner: CoShootOwner,
    val rect: CoShootRect,
    val isSource: Boolean,
    val isBlackFill: Boolean,
)
