package com.pelvania.mobile.lifecapsule

/**
 * Captions are stored trimmed; null reads as an empty caption.
 */
fun normalizeLifeCapsuleCaption(value: String?): String = value.orEmpty().trim()
