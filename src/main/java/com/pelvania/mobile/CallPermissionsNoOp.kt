package com.pelvania.mobile

/**
 * A () -> Unit that does nothing, for callers that demand a callback.
 */
internal object CallPermissionsNoOp : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
