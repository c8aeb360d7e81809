/*
 * Yields a new identifier on each call: the prefix busy- followed by a random UUID.
 */
package com.pelvania.mobile.chat

import java.util.UUID

private object BusyIdSupplier : () -> String {
    override fun invoke(): String = "busy-${UUID.randomUUID()}"
}
