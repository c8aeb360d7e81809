/*
 * Builds JSON request headers as a zero-argument function. Each call reads the runtime config and
 * the installation ID, combines them into a product platform config, and hands that config to
 * PlatformRequestHeaders.json.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.runtime.PelvaniaProductPlatformConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.platform.sdk.core.PlatformRequestHeaders

internal class RelationshipBindingRepositoryHeadersProvider(
    private val runtimeConfigProvider: RuntimeConfigProvider,
    private val installationIdStore: InstallationIdStore,
) : () -> Map<String, String> {
    /**
     * The config and the installation ID are fetched on each call rather than captured at
     * construction time.
     */
    override fun invoke(): Map<String, String> {
        return PlatformRequestHeaders.json(
            PelvaniaProductPlatformConfig.build(
                runtimeConfig = runtimeConfigProvider.read(),
                installationId = installationIdStore.ensure(),
            ),
        )
    }
}
