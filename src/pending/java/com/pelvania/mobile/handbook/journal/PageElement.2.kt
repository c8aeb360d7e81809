package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PageElement {
    /**
     * Only these properties are shared; position is not, since text uses left and top while brush
     * uses x and y.
     */
    abstract val id: String
    abstract val width: Float
    abstract val height: Float
    abstract val rotation: Float
    abstract val opacity: Float

    /**
     * Decoding requires id, left, top, width, height and text; every other field falls back to its
     * default.
     */
    @Serializable
    @SerialName("text")
    data class TextElement(
        override val id: String,
        val left: Float,
        val top: Float,
        override val width: Float,
        override val height: Float,
        override val rotation: Float = 0f,
        val zIndex: Float = 0f,
        val locked: Boolean = false,
        override val opacity: Float = 1f,
        val text: String,
        val fontSize: Float = 16f,
        val fontColor: String = "#000000",
        val fontWeight: FontWeight = FontWeight.NORMAL,
        val fontStyle: FontStyle = FontStyle.NORMAL,
        val textDecoration: TextDecoration = TextDecoration.NONE,
        val textAlign: TextAlign = TextAlign.LEFT,
        val fontFamily: String = "sans-serif",
    ) : PageElement()

    // A freehand stroke; only x and y are required when decoding.
    @Serializable
    @SerialName("brush")
    data class BrushElement(
        override val id: String = "",
        val ownerAccountId: String = "",
        val x: Float,
        val y: Float,
        override val width: Float = 0f,
        override val height: Float = 0f,
        val scale: Float = 1f,
        override val rotation: Float = 0f,
        val zIndex: Int = 0,
        val version: Int = 0,
        val updatedAt: Long = 0L,
        val points: List<Float> = emptyList(),
        val brushStyle: JournalBrushStyle = JournalBrushStyle.entries.first(),
        val colorRole: JournalTextColorRole = JournalTextColorRole.entries.first(),
        val strokeWidth: Float = 4f,
        override val opacity: Float = 1f,
    ) : PageElement()

}
