/*
 * Refreshing the mirror from the server never returns normally, because unsupported produces
 * Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class RefreshMirrorFromServerAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing = unsupported("refreshMirrorFromServer")
}
