/*
 * Builds CoReadingViewModel for ViewModelProvider, passing in the repository, audio recorder and
 * draft store this factory was given.
 */
package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class CoReadingViewModelFactory(
    private val repository: CoReadingRepository,
    private val recorder: CoReadingAudioRecorder,
    private val draftStore: CoReadingDraftStore
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom lets a request for CoReadingViewModel or any of its supertypes be
        // served; any other class falls through to the exception below.
        if (modelClass.isAssignableFrom(CoReadingViewModel::class.java)) {
            return CoReadingViewModel(
                repository = repository,
                recorder = recorder,
                draftStore = draftStore
            ) as T
        }

        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
    }
}
