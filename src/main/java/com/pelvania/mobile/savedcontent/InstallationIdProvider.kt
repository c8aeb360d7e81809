/*
 * Exposes InstallationIdStore.ensure as a function value that the auth client calls for the
 * installation id.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.InstallationIdStore

/** installationId 由 InstallationIdStore 提供。 */
class InstallationIdProvider(
    private val installationIdStore: InstallationIdStore,
) : () -> String {
    override fun invoke(): String = installationIdStore.ensure()
}
