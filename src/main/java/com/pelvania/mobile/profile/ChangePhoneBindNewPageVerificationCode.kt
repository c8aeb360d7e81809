/*
 * Creates the verification-code text state, starting as an empty string.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
private fun ChangePhoneBindNewPageVerificationCode(): MutableState<String> = mutableStateOf("")
