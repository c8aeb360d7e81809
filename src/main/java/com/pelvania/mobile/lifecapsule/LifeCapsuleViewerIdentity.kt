/*
 * Holds nullable account IDs and display names for the viewer and the counterpart, plus a
 * counterpart remark, all defaulting to null.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleViewerIdentity(
    val currentAccountId: String? = null,
    val counterpartAccountId: String? = null,
    val currentDisplayName: String? = null,
    val counterpartDisplayName: String? = null,
    val counterpartRemark: String? = null,
)
