/*
 * Exposes the session store's read as a function value, returning null whenever the store yields
 * no snapshot.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class ReadSessionSnapshot(
    private val receiver: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = receiver.read()
}
