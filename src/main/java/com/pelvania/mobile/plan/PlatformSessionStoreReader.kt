/*
 * Reads the stored session snapshot on each call and passes a null result from the store straight
 * through.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class PlatformSessionStoreReader(private val store: NativeAuthSessionStore) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
