/*
 * Pairs a display label with an avatar URL that defaults to null.
 */
package com.pelvania.mobile.chat

internal data class PairAvatarPresentation(
    val label: String,
    val avatarUrl: String? = null,
)
