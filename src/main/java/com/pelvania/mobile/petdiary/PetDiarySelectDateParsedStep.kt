/*
 * Declares a suspend CoroutineScope extension whose empty body finishes without suspending or
 * throwing.
 */
package com.pelvania.mobile.petdiary

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.PetDiarySelectDateParsedStep() {
}
