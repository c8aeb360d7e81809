/*
 * Draws the rounded delete icon for a diary entry. It is tinted with the danger color from the
 * given ListenBondColors and carries a content description for accessibility services.
 */
package com.pelvania.mobile.petdiary

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.pelvania.mobile.app.ListenBondColors

@Composable
internal fun PetDiaryDetailDeleteIcon(
    colors: ListenBondColors,
) {
    Icon(
        imageVector = Icons.Rounded.Delete,
        contentDescription = "删除日记",
        tint = colors.danger,
    )
}
