/*
 * Wraps shouldConfirmPrivateSavedContentDismiss as a function object, so it can be passed where a
 * swipe-value predicate is expected.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.material3.SwipeToDismissBoxValue

internal object PrivateSavedContentShouldConfirmDismiss : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean = shouldConfirmPrivateSavedContentDismiss(value)
}
