/*
 * Supplies a fresh Compose state for the membership catalog's selected tab, starting on STANDARD
 * so the standard catalog is shown first.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedTabInitializer : () -> MutableState<MembershipCenterCatalogTab> {
    override fun invoke(): MutableState<MembershipCenterCatalogTab> {
        return mutableStateOf(
            value = MembershipCenterCatalogTab.STANDARD,
        )
    }
}
