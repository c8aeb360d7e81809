/*
 * Models the items placed on a journal page as one closed hierarchy that kotlinx.serialization can
 * encode polymorphically. Each subtype repeats the shared geometry, ordering and bookkeeping
 * properties with its own size defaults, then adds its own content fields. Because the base is
 * sealed, a when over PageElement can cover every subtype without an else branch. Defaults run at
 * construction and also at decoding when a field is absent, so a missing id or updatedAt yields a
 * fresh UUID or the decode time.
 */
package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The SerialName on each subtype is the value written as the class discriminator, so renaming one
 * breaks reading of data already stored under the old name.
 */
@Serializable
sealed class PageElement {
    /**
     * Every subtype defaults this to a random UUID string; copy() keeps the existing id unless a
     * new one is passed.
     */
    abstract val id: String
    abstract val ownerAccountId: String
    /**
     * No subtype gives x or y a default, so every construction must supply a position.
     */
    abstract val x: Float
    abstract val y: Float
    abstract val width: Float
    abstract val height: Float
    abstract val scale: Float
    abstract val rotation: Float
    abstract val zIndex: Int
    /**
     * Each subtype starts at 1 and nothing in these classes raises it; copy() carries the old
     * value over, so callers must pass a new version and updatedAt themselves.
     */
    abstract val version: Int
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis() when left unset.
     */
    abstract val updatedAt: Long

    /**
     * points holds the stroke path; unless overridden it is drawn with strokeWidth 6, full
     * opacity, the PEN style and the ON_SURFACE colour role.
     */
    @Serializable
    @SerialName("brush")
    data class BrushElement(
        override val id: String = UUID.randomUUID().toString(),
        override val ownerAccountId: String = "",
        override val x: Float,
        override val y: Float,
        override val width: Float = 240f,
        override val height: Float = 120f,
        override val scale: Float = 1f,
        override val rotation: Float = 0f,
        override val zIndex: Int = 0,
        override val version: Int = 1,
        override val updatedAt: Long = System.currentTimeMillis(),
        val points: List<JournalStrokePoint> = emptyList(),
        val brushStyle: JournalBrushStyle = JournalBrushStyle.PEN,
        val colorRole: JournalTextColorRole = JournalTextColorRole.ON_SURFACE,
        val strokeWidth: Float = 6f,
        val opacity: Float = 1f,
    ) : PageElement()

    /**
     * The default size of 1080 by 1600 and zIndex of -1000 give this background a lower zIndex
     * than the 0 default of every other subtype.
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
     * Only uri is required beyond the position; mediaKey, mimeType and fileName stay null unless
     * given.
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

    /**
     * createdAt is set once when the element is built and, like every other field, is kept by
     * copy() unless passed; durationMs defaults to 0.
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
