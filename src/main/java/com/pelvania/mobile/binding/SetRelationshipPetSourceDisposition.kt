package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * None of the three strings or the snapshot is read. The Nothing return type guarantees that no
 * call completes normally.
 */
class SetRelationshipPetSourceDisposition :
    suspend (NativeAuthSessionSnapshot, String, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
        third: String,
    ): Nothing = unsupported("setRelationshipPetSourceDisposition")
}
