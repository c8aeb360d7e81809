package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * The snapshot and both strings are unused. Because the return type is Nothing, every invocation
 * exits without returning.
 */
class CancelRelationshipBindingSetup : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
    ): Nothing = unsupported("cancelRelationshipBindingSetup")
}
