package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PageElement {
    /**
     * Subclasses default this to a new random UUID on each construction, while copy() keeps the
     * existing one.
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
     * "brush" is written as the type discriminator when a PageElement is serialized, so renaming
     * it stops saved brush elements from decoding.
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

}
