/*
 * Carries remote settings, currently only a cover image URL that defaults to null.
 */
package com.pelvania.mobile.records

internal data class WorldRemoteSettings(
    val coverImageUrl: String? = null,
)
