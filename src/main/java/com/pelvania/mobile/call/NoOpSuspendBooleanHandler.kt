/*
 * Suspend handler that accepts a Boolean and completes at once with Unit.
 */
package com.pelvania.mobile.call

private class NoOpSuspendBooleanHandler : suspend (Boolean) -> Unit {
    override suspend fun invoke(value: Boolean) = Unit
}
