/*
 * Makes the session store's save callable like a function, handing it a snapshot and returning
 * whatever save returns.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class ProfileGatewaySaveFunction(
    private val store: NativeAuthSessionStore,
) {
    operator fun invoke(snapshot: NativeAuthSessionSnapshot) = store.save(snapshot)
}
