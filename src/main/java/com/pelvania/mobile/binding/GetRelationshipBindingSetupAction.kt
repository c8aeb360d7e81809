/*
 * Fetching a space's binding setup by id never returns normally, because unsupported produces
 * Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetRelationshipBindingSetupAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, spaceId: String): Nothing = unsupported("getRelationshipBindingSetup")
}
