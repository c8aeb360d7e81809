/*
 * Shows a retry button's content in a row: a refresh icon, a small gap, then the retry label taken
 * from the card presentation.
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

private class PrivateSavedContentCardRetryContent(
    private val presentation: PrivateSavedContentCardPresentation,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The content description is null, so accessibility services skip the icon and read only
        // the text label.
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
        )
        // Puts the small spacing token between the icon and the label so they do not touch.
        Spacer(Modifier.width(ListenBondSpacing.sm))
        Text(presentation.retryActionLabel)
    }
}
