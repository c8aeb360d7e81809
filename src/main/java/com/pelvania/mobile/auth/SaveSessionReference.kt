/*
 * Adapts NativeAuthSessionStore.save to a one-argument function that stores the given session
 * snapshot.
 */
package com.pelvania.mobile.auth

private class SaveSessionReference(private val receiver: NativeAuthSessionStore) : (NativeAuthSessionSnapshot) -> Unit {
    override operator fun invoke(session: NativeAuthSessionSnapshot) = receiver.save(session)
}
