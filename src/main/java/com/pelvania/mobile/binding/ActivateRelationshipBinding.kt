package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Both strings and the snapshot are ignored. Every call goes to unsupported, so invoke never
 * returns a value.
 */
class ActivateRelationshipBinding : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
    ): Nothing = unsupported("activateRelationshipBinding")
}
