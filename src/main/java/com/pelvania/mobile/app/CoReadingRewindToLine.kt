/*
 * Callback taking a line index and passing it unchanged to rewindToLine on the lazily resolved
 * view model.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel
import kotlin.Lazy

internal class CoReadingRewindToLine(
    private val coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
) : (Int) -> Unit {
    override fun invoke(lineIndex: Int) {
        coReadingViewModelDelegate.value.rewindToLine(lineIndex)
    }
}
