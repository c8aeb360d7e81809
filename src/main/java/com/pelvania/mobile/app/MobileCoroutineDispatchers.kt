/*
 * Chooses the view-model dispatcher from the JVM runtime name: Default on Android Runtime,
 * Unconfined otherwise.
 */
package com.pelvania.mobile.app

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

fun defaultMobileViewModelDispatcher(
    runtimeNameProvider: () -> String? = { System.getProperty("java.runtime.name") },
): CoroutineDispatcher =
    if (runtimeNameProvider()?.trim().orEmpty().equals("Android Runtime", ignoreCase = true)) {
        Dispatchers.Default
    } else {
        Dispatchers.Unconfined
    }
