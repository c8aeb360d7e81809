/*
 * Suspend zero-argument task whose invoke returns Unit without doing any work.
 */
package com.pelvania.mobile.call

private class NoOpSuspendUnitTask : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
