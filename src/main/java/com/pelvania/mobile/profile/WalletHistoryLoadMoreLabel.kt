/*
 * Builds the row content for the wallet history load-more button, driven by the
 * walletHistoryAppending flag on ProfileSettingsState.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing

// "Load more" button content; adds a spinner while the next page is loading.
internal fun walletHistoryLoadMoreLabel(
    state: ProfileSettingsState,
): @Composable RowScope.() -> Unit = {
    if (state.walletHistoryAppending) {
        // Fixed at 18 dp with a 2 dp stroke; it appears only while appending, so the idle button
        // holds the text alone.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        // Keeps the spinner apart from the text by the theme's small spacing; skipped along with
        // the spinner when not appending.
        Spacer(modifier = Modifier.width(ListenBondSpacing.sm))
    }
    Text(text = if (state.walletHistoryAppending) "加载中..." else "加载更多")
}
