/*
 * Holds three shared pet diary states and sets all of them to null together whenever it is
 * invoked.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class MobileAppShellRenderSurface76(
    private val petDiaryInitialDiaryId: MutableState<String?>,
    private val petDiaryInitialDiaryDate: MutableState<String?>,
    private val petDiarySelectedDiaryId: MutableState<String?>,
) : () -> Unit {
    // Clears the pet diary selection and its initial target.
    override fun invoke() {
        // The initial id and date are cleared together, so neither value is left behind without
        // the other.
        petDiaryInitialDiaryId.value = null
        petDiaryInitialDiaryDate.value = null
        petDiarySelectedDiaryId.value = null
    }
}
