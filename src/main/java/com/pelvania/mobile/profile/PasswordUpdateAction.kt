/*
 * Updates the account password, choosing between first-time setup and a normal change based on the
 * session's auth stage.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient

internal class PasswordUpdateAction(
    private val sessionStore: NativeAuthSessionStore,
    private val platformPelvaniaAuthClient: PlatformPelvaniaAuthClient,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        currentPassword: String,
        newPassword: String,
    ) {
        // In password setup the current password is ignored; the client returns a new snapshot,
        // which is saved to the session store, while the change path returns nothing and leaves
        // the store untouched.
        if (snapshot.authStage == NativeAuthStage.PASSWORD_SETUP) {
            val updatedSnapshot = platformPelvaniaAuthClient.setupPassword(snapshot, newPassword)
            sessionStore.save(updatedSnapshot)
            return
        }
        platformPelvaniaAuthClient.changePassword(snapshot, currentPassword, newPassword)
    }
}
