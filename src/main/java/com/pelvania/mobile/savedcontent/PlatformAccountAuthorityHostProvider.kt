/*
 * Supplies the platform account authority host as a function, reading runtime config on every call
 * without keeping it.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class PlatformAccountAuthorityHostProvider(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    override fun invoke(): String = runtimeConfigProvider.read().platformAccountAuthorityHost
}
