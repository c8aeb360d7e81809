/*
 * Binds uploadWorldBytes to runtime configuration and an optional debug CA, so callers pass only
 * the URL, bytes, headers and MIME type.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class UploadWorldBytesRequest(
  private val runtimeConfigProvider: RuntimeConfigProvider,
  private val debugCaPem: ByteArray?,
) {
  suspend operator fun invoke(
    uploadUrl: String,
    bytes: ByteArray,
    requiredHeaders: Map<String, String>,
    mimeType: String,
  ) {
    // The authority host is reread from configuration on every upload rather than captured at
    // construction.
    uploadWorldBytes(
      uploadUrl = uploadUrl,
      bytes = bytes,
      requiredHeaders = requiredHeaders,
      mimeType = mimeType,
      authorityHost = runtimeConfigProvider.read().apiAuthorityHost,
      debugCaPem = debugCaPem,
    )
  }
}
