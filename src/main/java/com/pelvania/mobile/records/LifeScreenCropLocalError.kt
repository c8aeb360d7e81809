/*
 * Supplies a fresh Compose state holding a nullable error message, starting as null.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object LifeScreenCropLocalError : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
