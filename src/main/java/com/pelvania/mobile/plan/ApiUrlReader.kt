/*
 * Supplies the API URL, reading the runtime configuration again on every invocation.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.runtime.RuntimeConfigProvider

private class ApiUrlReader(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    override fun invoke(): String = runtimeConfigProvider.read().apiUrl
}
