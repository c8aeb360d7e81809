/*
 * Suspend function that returns its Boolean argument unchanged, with no side effects.
 */
package com.pelvania.mobile.call

private class IdentitySuspendBooleanFunction : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
