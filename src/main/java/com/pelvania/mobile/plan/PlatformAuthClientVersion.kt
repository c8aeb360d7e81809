/*
 * Supplies the platform auth client version as a fixed string.
 */
package com.pelvania.mobile.plan

internal object PlatformAuthClientVersion : () -> String {
    override fun invoke(): String = "0.1.0"
}
