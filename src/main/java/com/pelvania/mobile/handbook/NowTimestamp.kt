/*
 * Returns the current instant as an ISO-8601 UTC string on every call.
 */
package com.pelvania.mobile.handbook

import java.time.Instant

private object NowTimestamp : () -> String {
    override fun invoke(): String = Instant.now().toString()
}
