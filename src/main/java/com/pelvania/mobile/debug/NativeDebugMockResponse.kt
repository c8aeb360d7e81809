/*
 * Status code, body text and content type of one mock HTTP reply, JSON by default.
 */
package com.pelvania.mobile.debug

internal data class NativeDebugMockResponse(
    val statusCode: Int,
    val body: String,
    val contentType: String = "application/json",
)
