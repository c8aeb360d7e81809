/*
 * Turns the draft background colour role state into a (JournalTextColorRole) -> Unit callback that
 * overwrites it with each chosen role.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class BackgroundColorRoleSetter(
    private val draftBackgroundColorRole: MutableState<JournalTextColorRole>,
) : (JournalTextColorRole) -> Unit {
    override fun invoke(role: JournalTextColorRole) {
        draftBackgroundColorRole.value = role
    }
}
