/*
 * Bundles canvas, view mode, anchor date, dates and segments, with a flag recording whether
 * anything is exportable.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

data class CoShootExportPlan(
    val canvas: CoShootExportCanvas,
    val viewMode: CoShootViewMode,
    val anchorDate: LocalDate,
    val dates: List<LocalDate>,
    val segments: List<CoShootExportSegment>,
    val hasExportableContent: Boolean,
)
