/*
 * A callback that takes no arguments, does nothing and returns Unit.
 */
package com.pelvania.mobile.profile

private object UnitNoOp : () -> Unit {
  override fun invoke() = Unit
}
