/*
 * A suspend block that reads the owner account id from the current retention state and checks it
 * only when it is non-null.
 */
package com.pelvania.mobile

import androidx.compose.runtime.State

import com.pelvania.mobile.app.RelationshipRetentionState

import kotlinx.coroutines.CoroutineScope

/**
 * Reads relationshipRetentionState when the block runs, not when the block is constructed.
 */
internal class RelationshipRetentionAccountEffect(
    private val activity: MainActivity,
    private val relationshipRetentionState: State<RelationshipRetentionState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Read through State.value, so each run sees the latest Compose state.
        val ownerAccountId = relationshipRetentionState.value.accountId
        if (ownerAccountId != null) {
            ownerAccountId.isBlank()
        }
    }
}
