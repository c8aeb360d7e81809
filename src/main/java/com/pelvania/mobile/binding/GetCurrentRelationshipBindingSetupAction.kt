/*
 * Fetching the current binding setup from a snapshot never returns normally, because unsupported
 * produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetCurrentRelationshipBindingSetupAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing = unsupported("getCurrentRelationshipBindingSetup")
}
