/*
 * Routes a nullable record id: null issues a BACK_BUTTON back request, while a non-null id opens
 * that record as NOTES private saved content.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

import com.pelvania.mobile.savedcontent.PrivateSavedContentKind

internal class NotesOrBackCallback(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
    private val latestNavigatePrivateSavedContent: State<(PrivateSavedContentKind, String) -> Boolean>
) : (String?) -> Boolean {
    /**
     * Returns the Boolean of whichever handler ran; both are read from State at call time.
     */
    override fun invoke(recordId: String?): Boolean =
        if (recordId == null) {
            latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
        } else {
            latestNavigatePrivateSavedContent.value(
                PrivateSavedContentKind.NOTES,
                recordId
            )
        }
}
