/*
 * Wraps any Exception as the cause of an IOException subtype, so callers can catch it by type.
 */
package com.pelvania.mobile.auth

import java.io.IOException

internal class RetryableLocalTransportException(
    cause: Exception,
) : IOException(cause)
