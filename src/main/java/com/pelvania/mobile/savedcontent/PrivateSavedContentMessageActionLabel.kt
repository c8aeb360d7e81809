/*
 * Draws a refresh icon, then extra-small horizontal spacing, then the given action text, all in
 * the caller's row.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSpacing

internal class PrivateSavedContentMessageActionLabel(
    private val actionLabel: String,
) {
    @Composable
    fun RowScope.Content() {
        // No content description, because the text next to the icon already states the action.
        Icon(
            Icons.Rounded.Refresh,
            contentDescription = null,
        )
        Spacer(Modifier.width(ListenBondSpacing.xs))
        Text(actionLabel)
    }
}
