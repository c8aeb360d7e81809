/*
 * Wraps an operation so that it runs inside a captured relationship scope. The scope is checked
 * through the repository with the given mirror reader.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot

// Checks the relationship scope both before and after running the operation.
internal class DuoRelationshipScopeGuard<T>(
    private val repository: PelvaniaContractRepository,
    private val expectedScope: CapturedPelvaniaContractRelationshipScope,
    private val mirrorReader: () -> AppMirrorSnapshot,
    private val operation: suspend (NativeAuthSessionSnapshot) -> T,
) : suspend (NativeAuthSessionSnapshot) -> T {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): T {
        repository.requireContractRelationshipScope(snapshot, expectedScope, mirrorReader)
        // The operation's own effects happen before the second check.
        val result = operation(snapshot)
        // The result is returned only after this second check returns normally.
        repository.requireContractRelationshipScope(snapshot, expectedScope, mirrorReader)
        return result
    }
}
