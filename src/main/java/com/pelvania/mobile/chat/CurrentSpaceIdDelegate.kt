/*
 * Forwards each call to the injected space id reader and returns its result unchanged.
 */
package com.pelvania.mobile.chat

internal class CurrentSpaceIdDelegate(
    private val currentSpaceIdReader: () -> String,
) : () -> String {
    override fun invoke(): String = currentSpaceIdReader()
}
