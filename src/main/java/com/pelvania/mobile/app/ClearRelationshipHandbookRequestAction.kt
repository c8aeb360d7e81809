/*
 * Clears the requested handbook page by writing null, so readers of the state see no requested
 * page.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.handbook.RelationshipHandbookPageKey

internal class ClearRelationshipHandbookRequestAction(
    private val relationshipHandbookRequestedPage: MutableState<RelationshipHandbookPageKey?>
) : () -> Unit {
    override fun invoke() {
        relationshipHandbookRequestedPage.value = null
    }
}
