/*
 * Provides a shared do-nothing callback that takes no arguments.
 */
package com.pelvania.mobile.chat

internal data object ChatViewModelNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
