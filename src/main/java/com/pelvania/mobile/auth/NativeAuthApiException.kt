/*
 * Exception carrying an HTTP status, an optional error code and the raw JSON body.
 */
package com.pelvania.mobile.auth

class NativeAuthApiException(
    val statusCode: Int,
    message: String,
    val code: String? = null,
    val rawJson: String = ""
) : Exception(message)
