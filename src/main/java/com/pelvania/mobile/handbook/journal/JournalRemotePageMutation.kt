/*
 * Result of createPage or patchPage; the remote page id may be null.
 */
package com.pelvania.mobile.handbook.journal

data class JournalRemotePageMutation(
    val remotePageId: String? = null,
)
