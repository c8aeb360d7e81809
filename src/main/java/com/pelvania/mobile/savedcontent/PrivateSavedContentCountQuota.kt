/*
 * Pairs a used count with its limit, both held as plain Int values.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentCountQuota(
    val used: Int,
    val limit: Int,
)
