/*
 * Fills the save button: an 18dp icon slot, an 8dp gap, then the label. While saving, the slot
 * shows a small spinner tinted onPrimary and the label switches to the in-progress text. Otherwise
 * the slot shows a Done icon and the normal label. The icon has no content description, because
 * the text already names the action.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonContent(saving: Boolean) {
    SaveButtonIcon(saving)
    Spacer(Modifier.size(8.dp))
    Text(if (saving) "保存中" else "保存")
}

@Composable
private fun SaveButtonIcon(saving: Boolean) {
    // The spinner uses onPrimary, the colour for content on the filled button, and the same 18dp
    // size as the Done icon, so the slot keeps its size when the state flips.
    if (saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Rounded.Done, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
