/*
 * Shows placeholder summary text for item, built from its kind, status and generationOutcome. The
 * text uses the secondary text color, the large body style and extra-large vertical padding.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

internal class PrivateSavedContentSummaryItem(
    private val item: PrivateSavedContentItem,
    private val colors: ListenBondColors,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only these three fields feed the summary, which is rebuilt on each recomposition; the
        // scope argument is unused.
        val summary = privateSavedContentSummaryPlaceholder(item.kind, item.status, item.generationOutcome)
        Text(
            text = summary,
            modifier = Modifier.padding(vertical = ListenBondSpacing.xl4),
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
