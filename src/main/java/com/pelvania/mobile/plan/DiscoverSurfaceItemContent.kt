/*
 * Shows a labelled row of two plan-kind filter chips inside a lazy list item, and the row scrolls
 * sideways. Each chip's highlight is read from the typed selection. A tap writes a plain string or
 * null into the shared planKind state.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

@Composable
internal fun LazyItemScope.DiscoverSurfaceItemContent(
    colors: ListenBondColors,
    selection: PelvaniaContractFilterSelection,
    planKind: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
        Text(
            "任务类型",
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
        // Horizontal scrolling lets the chips extend past the screen width instead of being
        // squeezed into it.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the active filter clears it.
            ContractFilter("一次性任务", selection.planKind == PelvaniaContractPlanKind.ONE_OFF) {
                // If selection is already ONE_OFF, the tap writes null. Otherwise it writes
                // "ONE_OFF", which replaces a stored "CHECK_IN", so at most one kind is held.
                planKind.value = if (selection.planKind == PelvaniaContractPlanKind.ONE_OFF) null else "ONE_OFF"
            }
            ContractFilter("周期任务", selection.planKind == PelvaniaContractPlanKind.CHECK_IN) {
                // This is the same toggle for CHECK_IN. Picking it while ONE_OFF is active
                // replaces that value with "CHECK_IN".
                planKind.value = if (selection.planKind == PelvaniaContractPlanKind.CHECK_IN) null else "CHECK_IN"
            }
        }
    }
}
