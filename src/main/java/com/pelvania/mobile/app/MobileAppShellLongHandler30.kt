/*
 * A (Long) -> Unit handler that ignores its value.
 */
package com.pelvania.mobile.app

internal object MobileAppShellLongHandler30 : (Long) -> Unit {
  override fun invoke(value: Long) = Unit
}
