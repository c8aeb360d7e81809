/*
 * Builds a RelationshipHandbookViewModel that shares the given repository, and rejects any other
 * requested ViewModel class with IllegalArgumentException.
 */
package com.pelvania.mobile.handbook

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class RelationshipHandbookViewModelFactory(
    private val repository: RelationshipHandbookRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of the view model, so the
        // unchecked cast to T holds.
        if (modelClass.isAssignableFrom(RelationshipHandbookViewModel::class.java)) {
            return RelationshipHandbookViewModel(repository) as T
        }
        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
    }
}
