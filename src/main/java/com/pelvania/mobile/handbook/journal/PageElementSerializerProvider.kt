/*
 * Builds the polymorphic serializer for the sealed PageElement type, so each element is encoded
 * and decoded through its own subclass serializer.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

/**
 * Opt-in is required because the SealedClassSerializer constructor is internal serialization API.
 */
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal object PageElementSerializerProvider : () -> KSerializer<PageElement> {
    /**
     * Both arrays are matched by position, so any new subclass needs entries at the same index in
     * each. Every invoke() builds a new instance.
     */
    override fun invoke(): KSerializer<PageElement> = SealedClassSerializer(
        "com.pelvania.mobile.handbook.journal.PageElement",
        PageElement::class,
        arrayOf(PageElement.BrushElement::class, PageElement.FormatElement::class, PageElement.ImageElement::class, PageElement.StickerElement::class, PageElement.TextElement::class, PageElement.VideoElement::class),
        arrayOf(PageElement.BrushElement.serializer(), PageElement.FormatElement.serializer(), PageElement.ImageElement.serializer(), PageElement.StickerElement.serializer(), PageElement.TextElement.serializer(), PageElement.VideoElement.serializer()),
    )
}
