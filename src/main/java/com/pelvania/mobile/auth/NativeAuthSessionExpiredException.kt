/*
 * Exception for an expired session that carries the notice to show the user.
 */
package com.pelvania.mobile.auth

class NativeAuthSessionExpiredException(
    val noticeMessage: String,
    cause: Throwable? = null,
) : IllegalStateException(noticeMessage, cause)
