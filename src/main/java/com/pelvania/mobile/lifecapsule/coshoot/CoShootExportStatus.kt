/*
 * Export progress states, from idle through preparing, rendering and saving to success or failure.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootExportStatus {
    IDLE,
    PREPARING,
    RENDERING,
    SAVING,
    SUCCESS,
    FAILED,
}
