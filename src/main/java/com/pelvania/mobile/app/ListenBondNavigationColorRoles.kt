/*
 * Bundles three navigation colors into one immutable value compared field by field.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

internal data class ListenBondNavigationColorRoles(
    val selectedContainer: Color,
    val selectedContent: Color,
    val unselectedContent: Color,
)
