package com.pelvania.mobile.chat

import kotlinx.coroutines.CoroutineScope

/**
 * The caller must already hold coReadingMutationMutex; this block only unlocks it and never locks.
 */
internal class CoReadingViewModelLockedMutation(
    private val block: suspend () -> Unit,
    private val model: CoReadingViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block()
        } finally {
            // Release the mutation lock whether the block succeeded or failed.
            model.coReadingMutationMutex.unlock()
        }
    }
}
