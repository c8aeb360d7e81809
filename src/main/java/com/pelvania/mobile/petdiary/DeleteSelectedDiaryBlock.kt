/*
 * Two suspending CoroutineScope blocks; both bodies are empty, so invoking either returns
 * immediately.
 */
package com.pelvania.mobile.petdiary

import kotlinx.coroutines.CoroutineScope

internal val deleteSelectedDiaryBlock: suspend CoroutineScope.() -> Unit = {}

internal val deleteSelectedDiaryLookupBlock: suspend CoroutineScope.() -> Unit = {}
