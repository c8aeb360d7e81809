/*
 * Suspend extension on CoroutineScope; nothing runs inside, so callers resume immediately.
 */
package com.pelvania.mobile.petdiary

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.PetDiaryRequestCalendarStep6() {
}
