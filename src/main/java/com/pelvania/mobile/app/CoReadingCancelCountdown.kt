/*
 * Plain callback that resolves the lazy view model only when invoked and cancels its recording
 * countdown.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel
import kotlin.Lazy

internal class CoReadingCancelCountdown(
    private val coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
) : () -> Unit {
    override fun invoke() {
        coReadingViewModelDelegate.value.cancelRecordingCountdown()
    }
}
