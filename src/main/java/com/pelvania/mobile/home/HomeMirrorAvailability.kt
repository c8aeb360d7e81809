/*
 * Holds three immutable online flags, each false unless the caller sets it.
 */
package com.pelvania.mobile.home

data class HomeMirrorAvailability(
    val totalOnline: Boolean = false,
    val deviceOnline: Boolean = false,
    val appOnline: Boolean = false,
)
