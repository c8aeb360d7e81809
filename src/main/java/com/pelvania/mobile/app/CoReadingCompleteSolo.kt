/*
 * Plain callback that completes solo co-reading on the lazily resolved view model and hands the
 * Job it returns to the pair thread refresh callback.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.CoReadingViewModel
import kotlinx.coroutines.Job
import kotlin.Lazy

internal class CoReadingCompleteSolo(
    private val refreshPairThreadAfterCoReadingMutation: (Job) -> Unit,
    private val coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
) : () -> Unit {
    override fun invoke(): Unit = refreshPairThreadAfterCoReadingMutation(
        coReadingViewModelDelegate.value.completeSolo(),
    )
}
