/*
 * Upload handler with the uploadWorldMediaBytes signature that ignores its arguments and hands off
 * to unsupportedWorldMethod.
 */
package com.pelvania.mobile.records

internal suspend fun uploadWorldMediaBytesUnsupported(
  uploadUrl: String,
  bytes: ByteArray,
  requiredHeaders: Map<String, String>,
  mimeType: String,
) {
  unsupportedWorldMethod("uploadWorldMediaBytes")
}
