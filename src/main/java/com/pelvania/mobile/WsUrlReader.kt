/*
 * Reads the runtime config fresh on each call and returns only its wsUrl value.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class WsUrlReader(
  private val provider: RuntimeConfigProvider,
) : () -> String {
  override fun invoke(): String = provider.read().wsUrl
}
