/*
 * Reads the stored auth session and returns its sessionId, or null when the store's read gives no
 * session.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class StoredAuthSessionIdReader(
    private val runtimeNativeAuthSessionStore: NativeAuthSessionStore
) : () -> String? {
    override fun invoke(): String? = runtimeNativeAuthSessionStore.read()?.sessionId
}
