/*
 * Supplies the platform account authority host, reading the runtime configuration afresh on each
 * call.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class PlatformAccountAuthorityHostReader(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    override fun invoke(): String = runtimeConfigProvider.read().platformAccountAuthorityHost
}
