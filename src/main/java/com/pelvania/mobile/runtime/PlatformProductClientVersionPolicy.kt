/*
 * Minimum and recommended version strings plus a flag that marks an update as required.
 */
package com.pelvania.mobile.runtime

data class PlatformProductClientVersionPolicy(
    val minimumVersion: String,
    val recommendedVersion: String,
    val updateRequired: Boolean
)
