/*
 * A no-argument function that always returns null, typed as Nothing?.
 */
package com.pelvania.mobile.handbook.journal

private object NullVoidSupplier : () -> Nothing? {
  override fun invoke(): Nothing? = null
}
