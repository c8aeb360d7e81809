package com.pelvania.mobile.records

import com.pelvania.mobile.runtime.RuntimeConfigProvider

/** Supplies the API authority host from the current runtime config. */
internal class ApiAuthorityHostSource(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    /**
     * Re-reads runtime config per call instead of keeping a captured host.
     */
    override fun invoke(): String {
        return runtimeConfigProvider.read().apiAuthorityHost
    }
}
