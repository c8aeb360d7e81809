/*
 * Another stateless callback object; invoking it has no effect.
 */
package com.pelvania.mobile.call

internal object NativeCallScreenNoOp9 : () -> Unit {
  override fun invoke() {}
}
