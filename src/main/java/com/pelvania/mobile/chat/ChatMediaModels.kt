package com.pelvania.mobile.chat

/**
 * Media source value that marks sticker media.
 */
internal const val PelvaniaStickerMediaSource: String = "pelvania-sticker"
