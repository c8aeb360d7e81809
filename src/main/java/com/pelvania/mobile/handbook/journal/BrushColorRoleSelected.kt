/*
 * Stores the chosen color role by its name, and bumps the brush session generation only when that
 * name differs from the stored one.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class BrushColorRoleSelected(
    private val brushColorRoleName: MutableState<String>,
    private val brushSessionGeneration: MutableState<Long>
) : (JournalTextColorRole) -> Unit {
    override fun invoke(role: JournalTextColorRole) {
        if (brushColorRoleName.value != role.name) {
            brushSessionGeneration.value += 1L
        }
        brushColorRoleName.value = role.name
    }
}
