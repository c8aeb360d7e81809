/*
 * Every field is optional: item and operation default to null, and replayed defaults to false.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentCreateResult(
    val item: PrivateSavedContentItem? = null,
    val operation: PrivateSavedContentOperation? = null,
    val replayed: Boolean = false,
)
