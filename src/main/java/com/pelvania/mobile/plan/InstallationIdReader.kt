/*
 * Supplies the installation id, obtained through the store's ensure call on every invocation.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.InstallationIdStore

internal class InstallationIdReader(
    private val installationIdStore: InstallationIdStore,
) : () -> String {
    override fun invoke(): String = installationIdStore.ensure()
}
