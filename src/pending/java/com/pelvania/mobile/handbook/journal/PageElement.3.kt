package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName values below are written as the type discriminator for each subclass, so renaming
 * one stops earlier saved pages from decoding.
 */
@Serializable
sealed class PageElement {
    /**
     * If id is absent when decoding, a new random UUID is generated each time, so that element's
     * id will not be stable across loads.
     */
    @SerialName("format")
    @Serializable
    data class FormatElement(
        override val id: String = UUID.randomUUID().toString(),
        override val ownerAccountId: String = "",
        override val x: Float,
        override val y: Float,
        override val width: Float = 1080f,
        override val height: Float = 1600f,
        override val scale: Float = 1f,
        override val rotation: Float = 0f,
        override val zIndex: Int = -1000,
        override val version: Int = 1,
        override val updatedAt: Long = System.currentTimeMillis(),
        val backgroundType: JournalBackgroundType = JournalBackgroundType.BLANK,
    ) : PageElement()

    /**
     * With no defaults here, every field is required when decoding.
     */
    @SerialName("image")
    @Serializable
    data class ImageElement(
        override val id: String,
        override val ownerAccountId: String,
        override val x: Float,
        override val y: Float,
    ) : PageElement()
}
