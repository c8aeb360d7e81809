/*
 * A shared callback object that does nothing when invoked.
 */
package com.pelvania.mobile.call

internal object NativeCallScreenNoOp8 : () -> Unit {
  override fun invoke() {}
}
