/*
 * Serializable pattern transform whose defaults are the identity: scale 1, no offset, no rotation.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

@Serializable
data class JournalBackgroundTransform(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val rotation: Float = 0f,
)
