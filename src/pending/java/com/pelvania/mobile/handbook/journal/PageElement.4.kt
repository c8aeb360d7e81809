package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subclasses serialize polymorphically, each tagged by its serial name.
 */
@Serializable
sealed class PageElement {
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

    /**
     * Stored under the name "image", so renaming the class keeps saved pages decodable. A missing
     * id or updatedAt decodes to a fresh UUID or the current time.
     */
    @Serializable
    @SerialName("image")
    data class ImageElement(
        override val id: String = UUID.randomUUID().toString(),
        override val ownerAccountId: String = "",
        override val x: Float,
        override val y: Float,
        override val width: Float = 360f,
        override val height: Float = 360f,
        override val scale: Float = 1f,
        override val rotation: Float = 0f,
        override val zIndex: Int = 0,
        override val version: Int = 1,
        override val updatedAt: Long = System.currentTimeMillis(),
        val uri: String,
        val mediaKey: String? = null,
        val mimeType: String? = null,
        val fileName: String? = null
    ) : PageElement()
}
