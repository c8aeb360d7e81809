/*
 * Creates RelationshipBindingViewModel for ViewModelProvider, passing through its repository,
 * mirror callback, debug flag and ended-relationship resolver unchanged. Requests for a class it
 * cannot assign are rejected with IllegalArgumentException.
 */
package com.pelvania.mobile.binding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelvania.mobile.app.RelationshipClosureIdentity

class RelationshipBindingViewModelFactory internal constructor(
    private val repository: RelationshipBindingRepository,
    private val onMirrorStateChanged: (RelationshipBindingMirrorState) -> Unit,
    private val debugMode: Boolean,
    private val onEndedRelationshipBoundaryResolved: suspend (String) -> RelationshipClosureIdentity?
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself.
        if (modelClass.isAssignableFrom(RelationshipBindingViewModel::class.java)) {
            return RelationshipBindingViewModel(
                repository = repository,
                onMirrorStateChanged = onMirrorStateChanged,
                debugMode = debugMode,
                onEndedRelationshipBoundaryResolved = onEndedRelationshipBoundaryResolved
            ) as T
        }
        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
    }
}
