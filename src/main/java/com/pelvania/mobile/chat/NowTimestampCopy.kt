/*
 * Returns the current instant, read anew on each call, as an ISO-8601 UTC string.
 */
package com.pelvania.mobile.chat

import java.time.Instant

internal object NowTimestampCopy : () -> String {
    override fun invoke(): String = Instant.now().toString()
}
