/*
 * Returns null on every call, since the type Nothing? admits no other value.
 */
package com.pelvania.mobile.profile

private object NullProvider : () -> Nothing? {
  override fun invoke(): Nothing? = null
}
