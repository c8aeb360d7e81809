/*
 * Header callback that does nothing when invoked.
 */
package com.pelvania.mobile.chat

private object SimpleHeaderNoOp : () -> Unit {
    override fun invoke() {}
}
