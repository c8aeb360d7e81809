/*
 * Android ViewModel factory that builds LifeScreenViewModel from the repository, voice recorder
 * and upload outbox it is given.
 */
package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LifeScreenViewModelFactory(
    private val repository: LifeFeaturesTransportRepository,
    private val voiceRecorder: LifeScreenVoiceRecorder,
    private val localUploadOutbox: LocalUploadOutbox,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of LifeScreenViewModel, which the returned
        // instance satisfies, so the unchecked cast to T holds; any other class is rejected.
        if (!modelClass.isAssignableFrom(LifeScreenViewModel::class.java)) {
            throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
        }
        return LifeScreenViewModel(
            repository = repository,
            voiceRecorder = voiceRecorder,
            localUploadOutbox = localUploadOutbox,
        ) as T
    }
}
