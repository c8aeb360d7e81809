/*
 * Stateless function object that always returns an empty authority string.
 */
package com.pelvania.mobile.auth

internal object EmptyAuthorityProvider : () -> String {
    override fun invoke(): String = ""
}
