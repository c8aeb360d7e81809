/*
 * Starts the recording countdown on a lazily obtained view model. The Lazy is resolved on the
 * first invoke, not at construction.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel

internal class RecordingCountdownStarter(
    private val coReadingViewModelDelegate: Lazy<CoReadingViewModel>
) : Function0<Unit> {
    override fun invoke() {
        val coReadingViewModel = coReadingViewModelDelegate.value
        coReadingViewModel.startRecordingCountdown()
    }
}
