/*
 * Renders the member type tabs as one item of a lazy list and writes each tab choice back into
 * shared state. Picking a tab stores the type's name and replaces the selected plan id with that
 * type's default plan id.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MemberTypeTabsItem(
    private val selectedMemberType: MemberType,
    private val selectedTabIndex: Int,
    private val plansByMemberType: Map<MemberType, List<Plan>>,
    private val selectedMemberTypeName: MutableState<String>,
    private val selectedPlanId: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A type with no entry in the plan map is given an empty list, and when no default plan
        // comes back the selected plan id is cleared to null.
        MemberTypeTabs(
            selectedMemberType = selectedMemberType,
            selectedTabIndex = selectedTabIndex,
            onMemberTypeSelected = { memberType ->
                selectedMemberTypeName.value = memberType.name
                // Switching tabs resets the selection to that member type's default plan
                selectedPlanId.value = defaultPlanFor(
                    memberType,
                    plansByMemberType[memberType].orEmpty(),
                )?.id
            },
        )
    }
}
