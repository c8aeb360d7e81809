/*
 * Suspend function of a snapshot and a string that ignores both and always returns null.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class NullRelationshipSetup : suspend (NativeAuthSessionSnapshot, String) -> Any? {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, first: String): Any? =
        null
}
