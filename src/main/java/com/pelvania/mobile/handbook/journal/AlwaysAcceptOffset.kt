/*
 * Offset predicate that returns true for every offset, so no transform is filtered out.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.geometry.Offset

internal object AlwaysAcceptOffset : (Offset) -> Boolean {
    override fun invoke(offset: Offset): Boolean = true
}
