/*
 * Draws a delete icon, small horizontal spacing, then text that switches to an in-progress label
 * while isDeleting is true.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSpacing

internal class PrivateSavedContentSwipeDeleteLabel(
    private val isDeleting: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        // No content description, because the text beside the icon names the action.
        Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = null,
        )
        Spacer(Modifier.width(ListenBondSpacing.sm))
        // isDeleting is fixed for each instance, so changing this text needs a new label object.
        Text(if (isDeleting) "删除中" else "删除")
    }
}
