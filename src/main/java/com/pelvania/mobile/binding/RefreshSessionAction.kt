/*
 * Refreshing the session never returns normally, because unsupported produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class RefreshSessionAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing = unsupported("refreshSession")
}
