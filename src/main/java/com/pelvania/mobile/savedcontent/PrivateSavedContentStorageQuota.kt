/*
 * Holds byte counts for retained and reserved storage, the total limit and the per-item limit.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentStorageQuota(
    val retainedBytes: Long,
    val reservedBytes: Long,
    val limitBytes: Long,
    val itemLimitBytes: Long,
)
