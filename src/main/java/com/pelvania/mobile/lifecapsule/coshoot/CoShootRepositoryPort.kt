/*
 * Declares the suspend operations a co-shoot repository provides, each scoped by a CoShootScope. A
 * capture is first staged from raw bytes into a CoShootStagedCapture, which uploadStagedCapture
 * turns into a slot state; pending captures can be resumed in bulk or retried per slot key.
 * loadMonth returns an empty list unless overridden.
 */
package com.pelvania.mobile.lifecapsule.coshoot

interface CoShootRepositoryPort {
    suspend fun load(scope: CoShootScope): CoShootSnapshot

    suspend fun stageCapture(
        scope: CoShootScope,
        key: CoShootSlotKey,
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
        durationSeconds: Int
    ): CoShootStagedCapture

    suspend fun uploadStagedCapture(
        scope: CoShootScope,
        stagedCapture: CoShootStagedCapture
    ): CoShootSlotState

    suspend fun updateCaption(
        scope: CoShootScope,
        slot: CoShootSlotState,
        caption: String
    ): CoShootSlotState

    suspend fun resumePendingCaptures(scope: CoShootScope): List<CoShootSlotState>

    /** The server's clips of the anchor's month that fall on the anchor's weekday. */
    suspend fun loadMonth(scope: CoShootScope, anchor: java.time.LocalDate): List<CoShootSlotState> = emptyList()

    suspend fun retryPendingCapture(
        scope: CoShootScope,
        key: CoShootSlotKey
    ): CoShootSlotState
}
