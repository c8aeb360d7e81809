/*
 * Wraps a write failure and reuses its message and cause.
 */
package com.pelvania.mobile.auth

internal class NativeProductProfileWriteException(
    val originalError: Exception,
) : Exception(originalError.message, originalError) {
    val requiresProfileCorrection: Boolean
        get() {
            val apiException = originalError as? NativeAuthApiException
            val statusCode = apiException?.statusCode
            // True only for a NativeAuthApiException whose statusCode is 400 or 422; any other
            // error gives false.
            return statusCode == 400 || statusCode == 422
        }
}
