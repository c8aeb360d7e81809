/*
 * Adapts NativeAuthSessionStore.read to a no-argument function that returns the stored snapshot,
 * which may be null.
 */
package com.pelvania.mobile.auth

private class ReadSessionReference(private val receiver: NativeAuthSessionStore) :
    () -> NativeAuthSessionSnapshot? {
    override operator fun invoke(): NativeAuthSessionSnapshot? = receiver.read()
}
