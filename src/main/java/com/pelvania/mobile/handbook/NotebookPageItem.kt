/*
 * Common shape of page items; the anchor defaults to identity.
 */
package com.pelvania.mobile.handbook

internal sealed interface NotebookPageItem {
    val identity: String
    val lineSlots: Int
    val pageAnchorIdentity: String get() = identity
}
