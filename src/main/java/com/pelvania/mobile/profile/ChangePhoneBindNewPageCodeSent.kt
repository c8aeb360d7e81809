/*
 * Creates the initial code-sent flag as observable Compose state, starting false.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName")
private fun ChangePhoneBindNewPageCodeSent(): MutableState<Boolean> = mutableStateOf(false)
