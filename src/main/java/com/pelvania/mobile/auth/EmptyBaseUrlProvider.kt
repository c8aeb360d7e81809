/*
 * Stateless function object that always returns an empty base URL string.
 */
package com.pelvania.mobile.auth

internal object EmptyBaseUrlProvider : () -> String {
    override fun invoke(): String = ""
}
