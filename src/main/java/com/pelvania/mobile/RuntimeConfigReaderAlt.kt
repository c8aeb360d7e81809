/*
 * Does the same read as the other runtime config reader and returns the provider's config on each
 * call.
 */
package com.pelvania.mobile

import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class RuntimeConfigReaderAlt(private val receiver: RuntimeConfigProvider) : () -> RuntimeConfig {
  override fun invoke(): RuntimeConfig = receiver.read()
}
