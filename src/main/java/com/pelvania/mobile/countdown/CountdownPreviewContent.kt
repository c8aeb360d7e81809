/*
 * Wraps a fixed target date so that invoke can emit the create preview for it as one lazy list
 * item.
 */
package com.pelvania.mobile.countdown

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

internal class CountdownPreviewContent(
    private val targetDate: LocalDate,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CountdownCreatePreview(targetDate = targetDate)
    }
}
