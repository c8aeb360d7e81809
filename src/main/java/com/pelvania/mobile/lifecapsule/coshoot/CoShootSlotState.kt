/*
 * Holds one co-shoot slot's status, caption, local and remote media references and error details,
 * and decides whether the slot has anything to render.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootSlotState(
    val key: CoShootSlotKey,
    val status: CoShootSlotStatus = CoShootSlotStatus.EMPTY,
    val caption: String = "",
    val localUri: String? = null,
    val remoteMediaKey: String? = null,
    val remoteClipId: String? = null,
    val signedUrl: String? = null,
    val retryAllowed: Boolean = true,
    val errorMessage: String? = null,
    val remoteOwnerAccountId: String? = null,
    val durationSeconds: Int = 2,
    val captionIsAuthoritative: Boolean = true
) {
    val hasRenderableContent: Boolean
        get() = when (status) {
            CoShootSlotStatus.CONFIRMED,
            CoShootSlotStatus.PENDING,
            CoShootSlotStatus.UPLOADING,
            CoShootSlotStatus.FAILED -> {
                // A slot in a live status renders once any one media reference is non-blank, so a
                // FAILED slot with only a localUri still counts as content.
                !localUri.isNullOrBlank() || !remoteMediaKey.isNullOrBlank() || !remoteClipId.isNullOrBlank() || !signedUrl.isNullOrBlank()
            }
            CoShootSlotStatus.EMPTY,
            CoShootSlotStatus.DELETED -> false
        }
}
