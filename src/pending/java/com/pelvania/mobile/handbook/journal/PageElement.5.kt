package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PageElement {

    /** Element identity. */
    abstract val id: String

    /** Owning account id. */
    abstract val ownerAccountId: String

    /** Placement and transform of the element on the page. */
    abstract val x: Float
    abstract val y: Float
    abstract val width: Float
    abstract val height: Float
    abstract val scale: Float
    abstract val rotation: Float

    /** Stacking order within the page. */
    abstract val zIndex: Int

    /** Element version counter. */
    abstract val version: Int

    /** Element-local mutation timestamp. */
    abstract val updatedAt: Long

    /**
     * "image" is written as the type tag, so renaming it stops stored elements from decoding.
     * Input missing id or updatedAt decodes with a fresh random id and the current time.
     */
    @Serializable
    @SerialName("image")
    data class ImageElement(
        override val id: String = UUID.randomUUID().toString(),
        override val ownerAccountId: String = "",
        override val x: Float,
        override val y: Float,
        override val width: Float = 0f,
        override val height: Float = 0f,
        override val scale: Float = 1f,
        override val rotation: Float = 0f,
        override val zIndex: Int = 0,
        override val version: Int = 0,
        override val updatedAt: Long = System.currentTimeMillis(),
        /** Image URI. */
        val uri: String,
        /** Media storage key. */
        val mediaKey: String? = null,
        val mimeType: String? = null,
        val fileName: String? = null,
    ) : PageElement()

}
