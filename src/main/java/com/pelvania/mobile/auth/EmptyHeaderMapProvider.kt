/*
 * Stateless function object that returns an empty header map on every call.
 */
package com.pelvania.mobile.auth

internal object EmptyHeaderMapProvider : () -> Map<String, String> {
    override fun invoke(): Map<String, String> = emptyMap()
}
