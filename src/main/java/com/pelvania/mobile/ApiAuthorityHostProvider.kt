/*
 * Exposes the runtime config's API authority host as a no-argument function, read on each call.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfig

internal class ApiAuthorityHostProvider(private val runtimeConfig: RuntimeConfig) : () -> String {
  override fun invoke(): String = runtimeConfig.apiAuthorityHost
}
