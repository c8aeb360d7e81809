/*
 * Suspend listener that ignores its Boolean; as a class, each use builds an instance.
 */
package com.pelvania.mobile.call

private class NoOpSuspendBooleanListener : suspend (Boolean) -> Unit {
    override suspend fun invoke(value: Boolean) = Unit
}
