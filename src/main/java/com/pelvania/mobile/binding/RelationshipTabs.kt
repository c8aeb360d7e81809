/*
 * Emits the GENERATE and JOIN tabs without a container of its own, so the caller places them; each
 * click stores its tab in the caller-owned state, which also drives the selection.
 */
package com.pelvania.mobile.binding

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun RelationshipTabs(selectedTabState: MutableState<RelationshipBindingTab>) {
    // Delegating to the caller's MutableState means these assignments update the state that the
    // caller and its other readers observe.
    var selectedTab by selectedTabState
    // If these tabs are paired with RelationshipBindingTabIndicator, which indexes positions by
    // ordinal, these calls must stay in the same order as the enum constants.
    Tab(
        selected = selectedTab == RelationshipBindingTab.GENERATE,
        onClick = {
            selectedTab = RelationshipBindingTab.GENERATE
        },
        text = {
            Text("生成绑定码")
        },
        selectedContentColor = MaterialTheme.colorScheme.primary,
        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Tab(
        selected = selectedTab == RelationshipBindingTab.JOIN,
        onClick = {
            selectedTab = RelationshipBindingTab.JOIN
        },
        text = {
            Text("验证授权码")
        },
        selectedContentColor = MaterialTheme.colorScheme.primary,
        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
