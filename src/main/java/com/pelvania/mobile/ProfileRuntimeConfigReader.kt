/*
 * Returns whatever RuntimeConfig the provider reads, and calls the provider anew on every
 * invocation with nothing cached.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class ProfileRuntimeConfigReader(
  private val provider: RuntimeConfigProvider,
) : () -> RuntimeConfig {
  override fun invoke(): RuntimeConfig = provider.read()
}
