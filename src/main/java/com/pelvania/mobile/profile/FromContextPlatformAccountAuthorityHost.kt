/*
 * Supplies platformAccountAuthorityHost as a String function, calling the provider's read() again
 * on each invoke.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class FromContextPlatformAccountAuthorityHost(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    override fun invoke() = runtimeConfigProvider.read().platformAccountAuthorityHost
}
