/*
 * Wraps the view model's closeReader call as a no-argument Unit function.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel

internal class CoReadingReaderCloser(
    private val viewModel: CoReadingViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeReader()
    }
}
