/*
 * A navigation request handler that drops every request it receives.
 */
package com.pelvania.mobile.app

internal object MobileAppShellNavigationHandler13 : (MobileAppNavigationRequest) -> Unit {
  override operator fun invoke(request: MobileAppNavigationRequest) = Unit
}
