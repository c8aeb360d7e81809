/*
 * Each call returns a new MutableState holding an empty string, usable wherever a () ->
 * MutableState<String> is expected.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CurrentPasswordStateFactory : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
