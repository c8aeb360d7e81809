/*
 * Exposes the whole runtime config as a function, calling read() anew on every invocation.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class RuntimeConfigReader(private val provider: RuntimeConfigProvider) :
    () -> RuntimeConfig {
    override fun invoke(): RuntimeConfig = provider.read()
}
