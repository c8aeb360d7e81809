/*
 * Adapts the activity into a function value that hands each auth session snapshot to its
 * handleAuthSessionChangedOnMain method.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class AuthSessionChangeForwarder(
    private val activity: MainActivity
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        activity.handleAuthSessionChangedOnMain(snapshot)
    }
}
