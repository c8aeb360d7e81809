/*
 * Creates the new-phone text state, starting as an empty string.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
private fun ChangePhoneBindNewPageNewPhoneInput(): MutableState<String> = mutableStateOf("")
