/*
 * Lays out a literal next-page label and a small forward arrow side by side; the RowScope receiver
 * limits calls to row content such as a button.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing

@Composable
private fun RowScope.NextPageActionContent() {
    Text("下一页")
    Spacer(Modifier.width(ListenBondSpacing.xs))
    // Auto-mirrored, so the arrow points left in right-to-left layouts; the text already carries
    // the meaning, hence no description.
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(ListenBondSizing.iconSmall),
    )
}
