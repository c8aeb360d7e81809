/*
 * Draws the underline indicator beneath the tab whose position index equals the selected tab's
 * enum ordinal.
 */
package com.pelvania.mobile.binding

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RelationshipBindingTabIndicator(
    tabPositions: List<TabPosition>,
    selectedTab: RelationshipBindingTab,
) {
    val tabCount = tabPositions.size
    // Only draw the indicator when the selected tab has a matching position.
    if (selectedTab.ordinal in 0 until tabCount) {
        // tabIndicatorOffset places and sizes the indicator to match that tab's bounds, and the
        // color follows the theme's primary color.
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.ordinal]),
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
