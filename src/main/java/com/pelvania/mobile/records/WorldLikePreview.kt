/*
 * Pairs a world actor with a name string as one like preview.
 */
package com.pelvania.mobile.records

data class WorldLikePreview(
    val actor: WorldActor,
    val name: String,
)
