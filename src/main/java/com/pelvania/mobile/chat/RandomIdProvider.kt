/*
 * Returns a new random version-4 UUID as a 36-character hyphenated string on each call.
 */
package com.pelvania.mobile.chat

import java.util.UUID

internal object RandomIdProvider : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
