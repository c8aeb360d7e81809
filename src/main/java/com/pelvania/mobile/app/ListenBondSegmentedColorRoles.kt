/*
 * Pairs container, content and border colors for the selected and unselected states.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

data class ListenBondSegmentedColorRoles(
    val selectedContainer: Color,
    val selectedContent: Color,
    val selectedBorder: Color,
    val unselectedContainer: Color,
    val unselectedContent: Color,
    val unselectedBorder: Color
)
