/*
 * Hands out the provider's RuntimeConfig as a no-argument function, calling read() again each time
 * it is invoked.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class FromContextCommerceRuntimeConfig(
    private val receiver: RuntimeConfigProvider,
) : () -> RuntimeConfig {
    override fun invoke() = receiver.read()
}
