/*
 * Callback taking an index and forwarding it unchanged to toggleRecording on the lazily resolved
 * view model.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel
import kotlin.Lazy

internal class CoReadingToggleRecording(
    private val coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        coReadingViewModelDelegate.value.toggleRecording(index)
    }
}
