/*
 * Opens a saved-content entry under the FAVORITES kind when an id is given, and otherwise requests
 * back.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.savedcontent.PrivateSavedContentKind

internal class NavigatePrivateSavedContentAction(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
    private val latestNavigatePrivateSavedContent: State<(PrivateSavedContentKind, String) -> Boolean>,
) : (String?) -> Boolean {
    override fun invoke(entryId: String?): Boolean {
        // Only a null id reaches the back request, and a false from the navigate lambda is
        // returned rather than replaced; for example, id "a" becomes a navigate call with
        // FAVORITES and "a".
        return entryId
            ?.let { latestNavigatePrivateSavedContent.value.invoke(PrivateSavedContentKind.FAVORITES, it) }
            ?: latestRequestBack.value.invoke(MobileShellTransitionReason.BACK_BUTTON)
    }
}
