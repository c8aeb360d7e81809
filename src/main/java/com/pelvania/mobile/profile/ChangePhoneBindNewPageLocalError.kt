/*
 * Creates the validation-message state; its starting value, null, means no error is shown.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
private fun ChangePhoneBindNewPageLocalError(): MutableState<String?> = mutableStateOf<String?>(null)
