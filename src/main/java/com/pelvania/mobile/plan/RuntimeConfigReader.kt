/*
 * Returns the whole runtime configuration from the provider, reading it again each time it is
 * invoked.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider

private class RuntimeConfigReader(private val provider: RuntimeConfigProvider) : () -> RuntimeConfig {
    override fun invoke(): RuntimeConfig = provider.read()
}
