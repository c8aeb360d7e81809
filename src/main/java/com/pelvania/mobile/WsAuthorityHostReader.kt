/*
 * Reads the runtime config fresh on each call and returns only its wsAuthorityHost value.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class WsAuthorityHostReader(
  private val provider: RuntimeConfigProvider,
) : () -> String {
  override fun invoke(): String = provider.read().wsAuthorityHost
}
