/*
 * Turns a screen state into its preview: the first three prompts become tiles, each built from the
 * one uploaded slot it picks, and the voice and status fields are reduced to a flag and a label.
 */
@file:JvmName("LifeScreenPreviewPresentationKt")

package com.pelvania.mobile.records

fun buildLifeScreenPreviewPresentation(state: LifeScreenUiState): LifeScreenPreviewPresentation {
    val tiles = state.prompts.take(3).map { prompt ->
        val cachedSlot = when {
            // Own slot is checked first, so when both sides uploaded the tile shows self's label,
            // bytes and URL while paired is true.
            prompt.self.uploaded -> prompt.self
            prompt.partner.uploaded -> prompt.partner
            else -> null
        }
        LifeScreenPreviewTile(
            type = prompt.type,
            shortLabel = prompt.shortLabel,
            ownerLabel = cachedSlot?.ownerLabel,
            uploaded = cachedSlot != null,
            paired = prompt.self.uploaded && prompt.partner.uploaded,
            localPreviewBytes = cachedSlot?.localPreviewBytes,
            signedUrl = cachedSlot?.signedUrl,
        )
    }
    val hasVoice = state.voice.ownUploaded.uploaded || state.voice.partner.uploaded
    // Any status other than exactly "completed" gets the not-yet label.
    val status = if (state.status == "completed") "今日瞬间已收齐" else "今天还没收齐"
    return LifeScreenPreviewPresentation(tiles, hasVoice, status)
}
