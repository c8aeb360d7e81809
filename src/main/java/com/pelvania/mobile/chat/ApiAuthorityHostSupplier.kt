/*
 * Supplies the API authority host as a no-argument function, reading the runtime config on each
 * call, so the result may be null.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class ApiAuthorityHostSupplier(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String? {
    override fun invoke(): String? = runtimeConfigProvider.read().apiAuthorityHost
}
