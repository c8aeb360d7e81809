/*
 * Export status, a progress value starting at 0, and optional error text.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootExportState(
    val status: CoShootExportStatus = CoShootExportStatus.IDLE,
    val progress: Float = 0f,
    val errorMessage: String? = null,
)
