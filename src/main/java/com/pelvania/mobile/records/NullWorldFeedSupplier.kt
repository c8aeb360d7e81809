/*
 * A supplier that returns null on every call; its Nothing? type lets it stand where any nullable
 * result is expected.
 */
package com.pelvania.mobile.records

internal object NullWorldFeedSupplier : () -> Nothing? {
  override fun invoke(): Nothing? = null
}
