/*
 * A no-op callback object: invoking it does nothing.
 */
package com.pelvania.mobile.app

internal object MobileAppShellEmptyAction1 : () -> Unit {
  override operator fun invoke() = Unit
}
