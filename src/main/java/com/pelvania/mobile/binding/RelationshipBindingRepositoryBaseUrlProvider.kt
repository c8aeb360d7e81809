/*
 * Supplies the platform BFF base URL as a zero-argument function, calling the runtime config
 * provider's read on each invocation.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class RelationshipBindingRepositoryBaseUrlProvider(
    private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
    override fun invoke(): String = runtimeConfigProvider.read().platformBffBaseUrl
}
