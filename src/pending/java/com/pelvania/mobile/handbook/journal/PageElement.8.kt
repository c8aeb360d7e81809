package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Each subclass's SerialName is written as the type discriminator, so renaming one makes stored
 * elements of that kind unreadable.
 */
@Serializable
sealed class PageElement {
    /**
     * Subclasses default this to a fresh random UUID per construction, so a decoded element with
     * no id gets a new one.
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

    /**
     * colorArgb is transient, so every decoded TextElement comes back with 0L; only colorRole
     * survives a round trip.
     */
    @Serializable
    @SerialName("text")
    data class TextElement(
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
        val text: String,
        val fontSizeSp: Float = 16f,
        val colorRole: JournalTextColorRole = JournalTextColorRole.Ink,
        // Kept out of the serialized form.
        @Transient
        val colorArgb: Long = 0L,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val strikethrough: Boolean = false,
        val listStyle: JournalListStyle = JournalListStyle.None,
        val fontFamilyName: String = "",
    ) : PageElement()

    /**
     * createdAt and updatedAt default to construction time, so decoding a video without them
     * stamps the decode time.
     */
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
        val createdAt: Long = System.currentTimeMillis(),
    ) : PageElement()
}
