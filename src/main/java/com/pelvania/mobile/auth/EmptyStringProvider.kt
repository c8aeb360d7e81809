/*
 * Stateless function object that returns an empty string whenever it is invoked.
 */
package com.pelvania.mobile.auth

internal object EmptyStringProvider : () -> String {
    override fun invoke(): String = ""
}
