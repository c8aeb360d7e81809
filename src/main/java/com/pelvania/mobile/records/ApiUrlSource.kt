package com.pelvania.mobile.records

import com.pelvania.mobile.runtime.RuntimeConfigProvider

/** Supplies the API URL from the current runtime config. */
internal class ApiUrlSource(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    /**
     * Config is read on each call, so updates apply without recreation.
     */
    override fun invoke(): String {
        return runtimeConfigProvider.read().apiUrl
    }
}
