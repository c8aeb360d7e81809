/*
 * Unlike the other actions, takes no session snapshot, only URL, bytes, headers and content type;
 * its Unit result comes from unsupported.
 */
package com.pelvania.mobile.records

internal object UploadLifeCapsuleBytesAction {
    suspend operator fun invoke(
        uploadUrl: String,
        bytes: ByteArray,
        headers: Map<String, String>,
        contentType: String,
    ): Unit = unsupported("uploadLifeCapsuleBytes")
}
