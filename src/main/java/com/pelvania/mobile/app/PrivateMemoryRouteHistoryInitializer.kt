/*
 * Each call returns a new MutableState whose history list starts with one null entry, typed
 * String? by the cast.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PrivateMemoryRouteHistoryInitializer : () -> MutableState<List<String?>> {
    override fun invoke(): MutableState<List<String?>> =
        mutableStateOf(listOf(null as String?))
}
