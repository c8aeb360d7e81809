package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// Properties shared by every element placed on a journal page.
@Serializable
sealed class PageElement {
    /**
     * For TextElement, a missing id defaults to a new random UUID string, both at construction and
     * when decoding data that lacks the field.
     */
    abstract val id: String
    abstract val ownerAccountId: String
    abstract val x: Float
    abstract val y: Float
    abstract val width: Float
    abstract val height: Float
    /**
     * Nothing here enforces a range; TextElement defaults to 1f.
     */
    abstract val scale: Float
    abstract val rotation: Float
    abstract val zIndex: Int
    abstract val version: Int
    /**
     * Epoch milliseconds. TextElement's default is read when the object is built, so decoded data
     * lacking this field gets the decode time.
     */
    abstract val updatedAt: Long

    // A text element: its text, styling and overrides of the shared element properties.
    // colorArgb is not serialized and is reset to 0 when read back.
    @Serializable
    @SerialName("text")
    data class TextElement(
        override val id: String = UUID.randomUUID().toString(),
        override val ownerAccountId: String = "",
        override val x: Float,
        override val y: Float,
        override val width: Float = 420f,
        override val height: Float = 180f,
        override val scale: Float = 1f,
        override val rotation: Float = 0f,
        override val zIndex: Int = 0,
        override val version: Int = 1,
        override val updatedAt: Long = System.currentTimeMillis(),
        val text: String,
        val fontSizeSp: Float = 24f,
        val colorRole: JournalTextColorRole = JournalTextColorRole.ON_SURFACE,
        @Transient
        val colorArgb: Long = 0L,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val strikethrough: Boolean = false,
        val listStyle: JournalListStyle = JournalListStyle.NONE,
        val fontFamilyName: String = "default",
    ) : PageElement()

}
