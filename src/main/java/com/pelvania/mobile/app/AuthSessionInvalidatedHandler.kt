/*
 * Forwards a session-invalidated message, which may be null, to whatever callback the Compose
 * State holds at the moment of the call.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class AuthSessionInvalidatedHandler(
    private val onAuthSessionInvalidatedState: State<(String?) -> Unit>
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        onAuthSessionInvalidatedState.value(message)
    }
}
