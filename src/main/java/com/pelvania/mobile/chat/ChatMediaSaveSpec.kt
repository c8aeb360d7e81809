/*
 * Groups the content URI, directory, relative path, display name and MIME type for saving chat
 * media.
 */
package com.pelvania.mobile.chat

import android.net.Uri

internal data class ChatMediaSaveSpec(
    val contentUri: Uri,
    val publicDirectory: String,
    val relativePath: String,
    val displayName: String,
    val mimeType: String,
)
