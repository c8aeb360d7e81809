/*
 * Builds a fresh CoShootViewModel for the ViewModelProvider from the repository, scope reader,
 * clock and business zone given to this factory, and refuses any other requested class.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.time.Clock
import java.time.ZoneId

class CoShootViewModelFactory(
    private val repository: CoShootRepositoryPort,
    private val currentScopeReader: () -> CoShootScope,
    private val clock: Clock,
    private val businessZone: ZoneId,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Requests for CoShootViewModel or a supertype pass this check; any other class throws
        // IllegalArgumentException naming that class.
        require(modelClass.isAssignableFrom(CoShootViewModel::class.java)) {
            "Unsupported ViewModel class: ${modelClass.name}"
        }
        // The unchecked cast holds because the check above guarantees T is CoShootViewModel or one
        // of its supertypes.
        return CoShootViewModel(
            repository = repository,
            currentScopeReader = currentScopeReader,
            clock = clock,
            businessZone = businessZone,
        ) as T
    }
}
