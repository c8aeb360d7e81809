/*
 * Forwards each invoke to InstallationIdStore.ensure() and returns its String result unchanged.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.InstallationIdStore

internal class FromContextEnsureInstallationId(
    private val installationIdStore: InstallationIdStore,
) : () -> String {
    override fun invoke() = installationIdStore.ensure()
}
