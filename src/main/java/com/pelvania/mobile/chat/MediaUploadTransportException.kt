/*
 * IOException for media-upload transport failures, with a flag saying whether a retry may succeed.
 */
package com.pelvania.mobile.chat

import java.io.IOException

class MediaUploadTransportException(
    val retryable: Boolean,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
