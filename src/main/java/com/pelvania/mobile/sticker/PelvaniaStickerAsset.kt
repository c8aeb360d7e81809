/*
 * One sticker's id, display label, file name and drawable resource id.
 */
package com.pelvania.mobile.sticker

data class PelvaniaStickerAsset(
    val id: String,
    val label: String,
    val fileName: String,
    val drawableRes: Int,
)
