/*
 * Holds a conversation's display name and a nullable avatar URL.
 */
package com.pelvania.mobile.savedcontent

internal data class ParsedPrivateSavedContentConversation(
    val displayName: String,
    val avatarUrl: String?
)
