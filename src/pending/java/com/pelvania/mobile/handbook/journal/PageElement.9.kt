package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PageElement {
    /**
     * Video elements default this to a fresh random UUID string when none is given.
     */
    abstract val id: String
    abstract val ownerAccountId: String
    abstract val x: Float
    abstract val y: Float
    abstract val width: Float
    abstract val height: Float
    abstract val scale: Float
    abstract val rotation: Float
    abstract val zIndex: Int
    abstract val version: Int
    /**
     * Epoch milliseconds; the video default takes System.currentTimeMillis() at construction.
     */
    abstract val updatedAt: Long

    // A video on the page: its identity, placement, size, timing and media fields.
    @Serializable
    @SerialName("video")
    data class VideoElement(
        override val id: String = UUID.randomUUID().toString(),
        override val ownerAccountId: String = "",
        override val x: Float,
        override val y: Float,
        override val width: Float = 420f,
        override val height: Float = 420f,
        override val scale: Float = 1f,
        override val rotation: Float = 0f,
        override val zIndex: Int = 0,
        override val version: Int = 1,
        override val updatedAt: Long = System.currentTimeMillis(),
        val uri: String,
        val mediaKey: String? = null,
        val mimeType: String? = null,
        val fileName: String? = null,
        val durationMs: Long = 0L,
        val createdAt: Long = System.currentTimeMillis()
    ) : PageElement()
}
