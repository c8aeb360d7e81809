/*
 * Builds ProfileSettingsViewModel instances for ViewModelProvider, and each one gets the same
 * repository.
 */
package com.pelvania.mobile.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ProfileSettingsViewModelFactory(
    private val repository: ProfileSettingsRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel, so the
        // unchecked cast holds only because of this check. Any other class throws.
        if (modelClass.isAssignableFrom(ProfileSettingsViewModel::class.java)) {
            return ProfileSettingsViewModel(repository) as T
        }
        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
    }
}
