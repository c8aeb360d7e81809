/*
 * A no-op callback object; calling it has no effect.
 */
package com.pelvania.mobile.app

internal object MobileAppShellEmptyAction11 : () -> Unit {
  override operator fun invoke() = Unit
}
