package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readDeleteActionState(
    state: MutableState<CoReadingRecordDeleteAction?>,
): CoReadingRecordDeleteAction? = state.value

/**
 * Stateless menu: the caller owns the expanded flag, so onExpand must set it and onDismiss must
 * clear it, or the menu never opens or closes.
 */
@Composable
private fun CoReadingModernDeleteMenu(
    expanded: Boolean,
    label: String,
    enabled: Boolean,
    onExpand: () -> Unit,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    // The Box makes the DropdownMenu anchor to the icon button's position.
    Box {
        IconButton(
            onClick = onExpand,
            modifier = Modifier.size(40.dp),
            enabled = enabled,
        ) {
            Icon(
                imageVector = Icons.Outlined.MoreHoriz,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = CoUnselectedTextAccent,
            )
        }
        // Disabling the button only blocks opening; an already-expanded menu still shows while
        // expanded is true.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
        ) {
            // Selecting this item does not close the menu itself; onDelete must clear expanded.
            DropdownMenuItem(
                text = {
                    Text(
                        text = label,
                        color = CoSelectedTextAccent,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                onClick = onDelete,
            )
        }
    }
}
