/*
 * Reads the current runtime config from its provider on each call, as a no-argument function.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class RuntimeConfigReader(private val receiver: RuntimeConfigProvider) : () -> RuntimeConfig {
  override fun invoke(): RuntimeConfig = receiver.read()
}
