/*
 * Builds a PlatformSdkConfig from a RuntimeConfig and an installation id by filling a
 * PlatformEnvironmentManifest builder and passing it to LingbanProductClient.config. Every
 * required value goes through requireNonBlank first, which trims it, drops one trailing slash and
 * throws IllegalStateException when nothing is left.
 */
package com.pelvania.mobile.runtime

import com.platform.sdk.core.PlatformEnvironmentManifest
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.lingban.LingbanProductClient
import java.net.URI

object PelvaniaProductPlatformConfig {
    fun build(
        runtimeConfig: RuntimeConfig,
        installationId: String,
    ): PlatformSdkConfig {
        // The account base URL is normalized once and reused, so a base ending in "/" loses that
        // slash before "/auth/realms/account-platform" is appended for the issuer.
        val accountBaseUrl = requireNonBlank(runtimeConfig.platformAccountBaseUrl, "platformAccountBaseUrl")
        return LingbanProductClient.config(
            PlatformEnvironmentManifest.builder()
                .environment(runtimeConfig.platformEnvironment.ifBlank { "staging" })
                .bffBaseUrl(URI.create(requireNonBlank(runtimeConfig.platformBffBaseUrl, "platformBffBaseUrl")))
                .accountBaseUrl(URI.create(accountBaseUrl))
                .issuerUrl(URI.create("$accountBaseUrl/auth/realms/account-platform"))
                .realtimeBaseUrl(URI.create(requireNonBlank(runtimeConfig.wsUrl, "wsUrl")))
                .contractVersion(requireNonBlank(runtimeConfig.platformContractVersion, "platformContractVersion"))
                .build(),
            requireNonBlank(installationId, "installationId"),
        )
    }

    private fun requireNonBlank(value: String, fieldName: String): String {
        // removeSuffix strips a single slash only, so "host//" becomes "host/".
        val text = value.trim().removeSuffix("/")
        check(text.isNotEmpty()) { "$fieldName is required for Pelvania product SDK" }
        return text
    }
}
