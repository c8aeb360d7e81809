/*
 * Holds one journal page as a serializable data record: its elements, element tombstones,
 * background settings, sync state, timestamps and canvas size.
 */
package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction without an id gets a fresh random UUID, including decoding data that omits it.
 * Likewise, updatedAt defaults to createdAt, so both share one construction-time millisecond
 * value.
 */
@Serializable
data class JournalPage(
    val id: String = UUID.randomUUID().toString(),
    val remotePageId: String? = null,
    val version: Int = 1,
    val ownerAccountId: String = "",
    val title: String = "",
    val backgroundType: JournalBackgroundType = JournalBackgroundType.LINED,
    val backgroundTransform: JournalBackgroundTransform = JournalBackgroundTransform(),
    val backgroundColorRole: JournalTextColorRole = JournalTextColorRole.ON_SURFACE,
    val elements: List<PageElement> = emptyList(),
    val elementTombstones: List<JournalElementTombstone> = emptyList(),
    val syncState: JournalSyncState = JournalSyncState.SYNCED,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val canvasWidth: Float = 1080f,
    val canvasHeight: Float = 1600f,
    val draftOwnerAccountId: String = "",
    val pageMetadataDraftOwnerAccountId: String = "",
    val spaceId: String? = null,
    val cacheAccountId: String = ""
)
