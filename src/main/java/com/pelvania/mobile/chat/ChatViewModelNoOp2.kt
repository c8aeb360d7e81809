/*
 * Provides a shared do-nothing callback that takes no arguments.
 */
package com.pelvania.mobile.chat

internal data object ChatViewModelNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
