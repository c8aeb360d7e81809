/*
 * Yields a new Compose string state with an empty initial value each time it runs.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OnboardingPasswordStateInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
