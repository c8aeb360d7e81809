/*
 * A navigation request handler that ignores every request passed in.
 */
package com.pelvania.mobile.app

internal object MobileAppShellNavigationHandler12 : (MobileAppNavigationRequest) -> Unit {
  override operator fun invoke(request: MobileAppNavigationRequest) = Unit
}
