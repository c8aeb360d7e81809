/*
 * Returns the apiAuthorityHost field of the runtime config, reading the config again each time it
 * is invoked.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.runtime.RuntimeConfigProvider

private class ApiAuthorityHostReader(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    override fun invoke(): String = runtimeConfigProvider.read().apiAuthorityHost
}
