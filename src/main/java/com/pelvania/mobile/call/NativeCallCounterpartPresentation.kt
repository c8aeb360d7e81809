/*
 * Optional name and avatar URL of the other call party, null by default.
 */
package com.pelvania.mobile.call

data class NativeCallCounterpartPresentation(
    val displayName: String? = null,
    val avatarUrl: String? = null,
)
