/*
 * Holds one tile's action key together with its label and detail text.
 */
package com.pelvania.mobile.chat

internal data class PairToolTileModel(
    val key: PairToolActionKey,
    val label: String,
    val detail: String,
)
