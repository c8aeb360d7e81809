/*
 * Updates the shared selected diary id, but only when this instance was built for the active
 * surface.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class MobileAppShellRenderSurface77(
    private val isActiveSurface: Boolean,
    private val petDiarySelectedDiaryId: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(diaryId: String?) {
        // On an inactive surface the call does nothing, and the current selection stays as it was.
        if (isActiveSurface) {
            petDiarySelectedDiaryId.value = diaryId
        }
    }
}
