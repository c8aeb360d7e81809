/*
 * Result of one delete request: the item's id and whether deletion happened.
 */
package com.pelvania.mobile.records

data class LifeScreenItemDeletionReceipt(
    val itemId: String,
    val deleted: Boolean,
)
