/*
 * Suspend Boolean consumer whose invoke ignores the value and returns Unit.
 */
package com.pelvania.mobile.call

private class NoOpSuspendBooleanConsumer : suspend (Boolean) -> Unit {
    override suspend fun invoke(value: Boolean) = Unit
}
