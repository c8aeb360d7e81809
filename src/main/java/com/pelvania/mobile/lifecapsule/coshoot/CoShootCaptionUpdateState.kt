/*
 * Tracks one caption save: its status, the target slot, any error message, and a generation
 * number.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootCaptionUpdateState(
    val status: CoShootCaptionUpdateStatus = CoShootCaptionUpdateStatus.IDLE,
    val key: CoShootSlotKey? = null,
    val errorMessage: String? = null,
    val generation: Long = 0,
)
