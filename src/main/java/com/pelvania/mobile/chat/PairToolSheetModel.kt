/*
 * Holds a tool sheet's title, optional subtitle, back-button flag and tiles, in four columns
 * unless set otherwise.
 */
package com.pelvania.mobile.chat

internal data class PairToolSheetModel(
    val title: String,
    val subtitle: String? = null,
    val showBack: Boolean = false,
    val columns: Int = 4,
    val tiles: List<PairToolTileModel>
)
