/*
 * Callback that does nothing when invoked and returns Unit.
 */
package com.pelvania.mobile.app

/** No-op callback. */
private data object RelationshipRetentionGateLambda5 : () -> Unit {
    override fun invoke() = Unit
}
