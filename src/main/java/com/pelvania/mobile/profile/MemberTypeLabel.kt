/*
 * Shows a member type's label as a medium title, drawn heavier when it is the currently selected
 * type.
 */
package com.pelvania.mobile.profile

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class MemberTypeLabel(
    private val memberType: MemberType,
    private val selectedMemberType: MemberType,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = memberType.label,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = when (memberType) {
                // The branch compares by equality, so only the label whose type equals the
                // selected one gets SemiBold and every other label gets Medium.
                selectedMemberType -> FontWeight.SemiBold
                else -> FontWeight.Medium
            },
        )
    }
}
