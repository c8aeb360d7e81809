/*
 * Takes a Boolean and ignores it, returning Unit every time.
 */
package com.pelvania.mobile.app

private object SharedMomentsBooleanNoOp : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
