/*
 * Holds one captured camera file with its kind, MIME type and file name.
 */
package com.pelvania.mobile.media

import java.io.File

data class ChatCameraCaptureResult(
    val file: File,
    val kind: String,
    val mimeType: String,
    val fileName: String,
)
