/*
 * Bundles one view of contract state into an immutable value: active, completed and pending items,
 * catalog, card and asset lists, slot usage and the server time as unparsed text.
 */
package com.pelvania.mobile.plan

/**
 * activeSlotCount takes activeTasks.size only when omitted at construction; copy() with a new
 * activeTasks keeps the previous count.
 */
data class PelvaniaContractSnapshot(
    val activeTasks: List<PelvaniaContractTask> = emptyList(),
    val pendingInvitations: List<PelvaniaContractDuoInvitation> = emptyList(),
    val completedTasks: List<PelvaniaContractTask> = emptyList(),
    val taskCatalog: List<PelvaniaContractTaskTemplate> = emptyList(),
    val cardFaces: List<PelvaniaContractCardFace> = emptyList(),
    val assets: List<PelvaniaContractAssetCard> = emptyList(),
    val activeSlotCount: Int = activeTasks.size,
    val activeSlotLimit: Int = 5,
    val resultBatch: PelvaniaContractResultBatch? = null,
    val cardPackSummary: PelvaniaContractCardPackSummary = PelvaniaContractCardPackSummary(),
    val serverTime: String? = null,
)
