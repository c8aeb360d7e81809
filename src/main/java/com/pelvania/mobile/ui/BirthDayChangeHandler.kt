/*
 * Stores each picked birth day string into the shared day state as given, with no clamping.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class BirthDayChangeHandler(
    private val profileBirthDay: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        profileBirthDay.value = it
    }
}
