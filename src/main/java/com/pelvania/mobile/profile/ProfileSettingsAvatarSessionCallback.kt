/*
 * Acts as a one-string callback that clears the stored session through the repository, but only
 * for sessions from one auth provider.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ProfileSettingsAvatarSessionCallback(
    private val session: NativeAuthSessionSnapshot,
    private val repository: ProfileSettingsRepository,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The provider match is exact and case-sensitive, so any other value leaves the session in
        // place.
        if (session.authProvider == "platform_native_account") {
            repository.sessionClearer.invoke()
        }
    }
}
