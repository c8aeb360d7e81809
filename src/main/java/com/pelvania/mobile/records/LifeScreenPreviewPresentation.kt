/*
 * Preview output: up to three tiles, a voice flag and a status label.
 */
package com.pelvania.mobile.records

data class LifeScreenPreviewPresentation(
    val tiles: List<LifeScreenPreviewTile>,
    val hasVoicePostcard: Boolean,
    val statusLabel: String,
)
