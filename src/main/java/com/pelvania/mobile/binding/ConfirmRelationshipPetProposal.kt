package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * The arguments are never read. Every call ends in unsupported with this name, and the Nothing
 * return type means it never returns normally.
 */
class ConfirmRelationshipPetProposal : suspend (NativeAuthSessionSnapshot, String, Int, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        index: Int,
        second: String,
    ): Nothing = unsupported("confirmRelationshipPetProposal")
}
