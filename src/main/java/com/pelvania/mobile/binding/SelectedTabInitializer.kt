/*
 * Each call creates a separate Compose state for the binding tab, starting at GENERATE.
 */
package com.pelvania.mobile.binding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedTabInitializer : () -> MutableState<RelationshipBindingTab> {
    override fun invoke(): MutableState<RelationshipBindingTab> = mutableStateOf(RelationshipBindingTab.GENERATE)
}
