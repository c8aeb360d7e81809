/*
 * Draws a retry button with a refresh icon and a label, and calls onRetry when tapped. Flags
 * captured at construction set its state: it is disabled while deleting or retrying, and while
 * retrying the label changes from "重试" to "重试中".
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondSpacing

internal class RetryButtonItem(
    private val isDeleting: Boolean,
    private val isRetrying: Boolean,
    private val onRetry: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Both flags must be false to enable it, so a tap cannot start a retry during a delete or
        // during a retry already running.
        Button(
            onClick = onRetry,
            modifier = Modifier.padding(top = ListenBondSpacing.xl3),
            enabled = !isDeleting && !isRetrying,
        ) {
            Icon(Icons.Rounded.Refresh, contentDescription = null)
            Spacer(Modifier.width(ListenBondSpacing.sm))
            Text(if (isRetrying) "重试中" else "重试")
        }
    }
}
