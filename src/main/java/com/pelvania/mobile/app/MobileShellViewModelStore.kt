/*
 * Fetches ViewModels from one store owner, optionally under a key.
 */
package com.pelvania.mobile.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

internal class MobileShellViewModelStore(
    private val owner: ViewModelStoreOwner,
) {
    fun <T : ViewModel> get(
        key: String?,
        modelClass: Class<T>,
        factory: ViewModelProvider.Factory,
    ): T {
        val provider = ViewModelProvider(owner, factory)
        // A null key returns the default instance for the class, while a non-null key lets several
        // instances of one class exist side by side in the owner's store.
        return if (key == null) provider[modelClass] else provider[key, modelClass]
    }
}
