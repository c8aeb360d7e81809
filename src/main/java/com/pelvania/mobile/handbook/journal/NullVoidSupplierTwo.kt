/*
 * A second no-argument function that always returns null, typed as Nothing?.
 */
package com.pelvania.mobile.handbook.journal

private object NullVoidSupplierTwo : () -> Nothing? {
  override fun invoke(): Nothing? = null
}
