/*
 * Plain callback that resolves the lazy view model only when invoked and discards its solo
 * preview.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel
import kotlin.Lazy

internal class CoReadingDiscardSoloPreview(
    private val coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
) : () -> Unit {
    override fun invoke() {
        coReadingViewModelDelegate.value.discardSoloPreview()
    }
}
