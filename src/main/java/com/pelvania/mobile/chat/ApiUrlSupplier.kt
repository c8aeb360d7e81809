/*
 * Supplies the API URL as a no-argument function, reading the runtime config again on every call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class ApiUrlSupplier(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    override fun invoke(): String = runtimeConfigProvider.read().apiUrl
}
