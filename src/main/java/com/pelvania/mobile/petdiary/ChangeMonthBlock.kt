/*
 * A suspending CoroutineScope block whose body does nothing when invoked.
 */
package com.pelvania.mobile.petdiary

import kotlinx.coroutines.CoroutineScope

internal val changeMonthBlock: suspend CoroutineScope.() -> Unit = {}
