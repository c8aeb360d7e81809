/*
 * One hourly export step: its hour, its placed cells and its play length, 2_000 ms by default.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootExportSegment(
    val hour: Int,
    val cells: List<CoShootExportCell>,
    val durationMs: Long = 2_000L,
)
