/*
 * Each call returns a new MutableState<String?> starting at null, which the verify fields treat as
 * having no error to show.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LocalErrorStateFactory : Function0<MutableState<String?>> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null as String?)
}
