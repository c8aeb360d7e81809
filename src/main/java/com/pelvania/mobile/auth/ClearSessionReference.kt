/*
 * Adapts NativeAuthSessionStore.clear to a no-argument function that clears the stored session
 * when called.
 */
package com.pelvania.mobile.auth

private class ClearSessionReference(private val receiver: NativeAuthSessionStore) : () -> Unit {
    override operator fun invoke() = receiver.clear()
}
