/*
 * Suspending three-argument action that ignores session, key and value and only passes its
 * operation name to unsupported.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class UpdateAftercareChoiceAction : suspend (NativeAuthSessionSnapshot, String, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, key: String, value: String) {
        unsupported("updateAftercareChoice")
    }
}
