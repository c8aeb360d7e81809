package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PageElement {
    /**
     * Subclasses override these as constructor properties so they are part of the serialized form.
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
    abstract val updatedAt: Long

    // A sticker placed on a journal page, with its position, size, transform and identity.
    @Serializable
    @SerialName("sticker")
    data class StickerElement(
        override val id: String = UUID.randomUUID().toString(),
        override val ownerAccountId: String = "",
        override val x: Float,
        override val y: Float,
        override val width: Float = 300f,
        override val height: Float = 300f,
        override val scale: Float = 1f,
        override val rotation: Float = 0f,
        override val zIndex: Int = 0,
        override val version: Int = 1,
        override val updatedAt: Long = System.currentTimeMillis(),
        val stickerId: String,
        val label: String,
        val assetName: String,
    ) : PageElement()
}
