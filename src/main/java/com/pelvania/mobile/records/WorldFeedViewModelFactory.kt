/*
 * Builds the feed view model from one fixed identity key, repository and store, so every instance
 * the provider requests shares them; any other requested class throws IllegalArgumentException.
 */
package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class WorldFeedViewModelFactory(
    private val identityKey: String,
    private val repository: WorldFeedRepository,
    private val store: WorldFeedStore
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(WorldFeedViewModel::class.java)) {
            return WorldFeedViewModel(identityKey, repository, store) as T
        }
        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
    }
}
