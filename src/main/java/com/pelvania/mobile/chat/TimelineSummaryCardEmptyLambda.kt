/*
 * A no-argument callback that does nothing when invoked.
 */
package com.pelvania.mobile.chat

private object TimelineSummaryCardEmptyLambda : () -> Unit {
    override fun invoke() = Unit
}
