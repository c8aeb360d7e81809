/*
 * Reads the platform account authority host from the runtime config on each call.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfig

internal class PlatformAccountAuthorityHostProvider(private val runtimeConfig: RuntimeConfig) : () -> String {
  override fun invoke(): String = runtimeConfig.platformAccountAuthorityHost
}
