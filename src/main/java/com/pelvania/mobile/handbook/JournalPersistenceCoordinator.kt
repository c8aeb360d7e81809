/*
 * Serializes journal work through two independent mutexes, so local persistence blocks run one at
 * a time and remote mutation blocks run one at a time, without either kind waiting on the other.
 */
package com.pelvania.mobile.handbook

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JournalPersistenceCoordinator {
    private val localPersistenceMutex = Mutex()
    private val remoteMutationMutex = Mutex()

    suspend fun <T> withLocalPersistence(block: suspend () -> T): T =
        localPersistenceMutex.withLock {
            block()
        }

    /**
     * The mutex is not reentrant, so calling this again from inside its own block suspends
     * forever.
     */
    suspend fun <T> withRemoteMutation(block: suspend () -> T): T =
        remoteMutationMutex.withLock {
            block()
        }
}
