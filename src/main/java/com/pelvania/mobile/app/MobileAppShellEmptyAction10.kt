/*
 * A no-op callback object that does nothing when invoked.
 */
package com.pelvania.mobile.app

internal object MobileAppShellEmptyAction10 : () -> Unit {
  override operator fun invoke() = Unit
}
