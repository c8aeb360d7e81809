/*
 * Builds NativeCallViewModel instances for ViewModelProvider. Each created view model gets the
 * same five dependencies held by this factory.
 */
package com.pelvania.mobile.call

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelvania.mobile.chat.CoReadingAudioRecorder
import com.pelvania.mobile.chat.CoReadingDraftStore
import com.pelvania.mobile.chat.CoReadingRepository

internal class NativeCallViewModelFactory(
    private val repository: NativeCallRepository,
    private val coReadingRepository: CoReadingRepository,
    private val recorder: CoReadingAudioRecorder,
    private val counterpartReader: () -> NativeCallCounterpartPresentation,
    private val draftStore: CoReadingDraftStore
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts NativeCallViewModel or any supertype of it, such as ViewModel
        // itself. Any other requested class throws instead of returning an instance of the wrong
        // type.
        if (!modelClass.isAssignableFrom(NativeCallViewModel::class.java)) {
            throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
        }
        // The unchecked cast to T holds because the check above ensures T is NativeCallViewModel
        // or one of its supertypes.
        return NativeCallViewModel(
            repository = repository,
            coReadingRepository = coReadingRepository,
            recorder = recorder,
            counterpartReader = counterpartReader,
            draftStore = draftStore
        ) as T
    }
}
