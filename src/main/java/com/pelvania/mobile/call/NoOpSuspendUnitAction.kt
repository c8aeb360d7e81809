/*
 * Suspend zero-argument action that completes at once with Unit and no effect.
 */
package com.pelvania.mobile.call

private class NoOpSuspendUnitAction : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
