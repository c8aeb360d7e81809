package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

@Composable
private fun FilterSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
        Text(title, color = PairWorldPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        // Chips wrap onto new rows, with the same gap across and down.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        ) { content() }
    }
}

@Composable
private fun MinimalFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Only isDark is read, to choose the border alphas. Dark theme gets stronger borders, e.g.
    // 0.72 when selected against 0.34 in light.
    val colors = rememberListenBondColors()
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = if (colors.isDark) 0.7f else 0.58f),
            selectedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = if (colors.isDark) 0.72f else 0.34f),
        ),
    )
}

// The partner filter prefers the partner's display name, then the actual name, then the filter's own label.
fun worldActorFilterLabel(
    filter: WorldActorFilter,
    partnerActualName: String?,
    partnerDisplayName: String?,
): String = when (filter) {
    // Both names are trimmed before the blank check, so null, empty and whitespace-only values
    // fall through to the next choice. The result has no outer spaces: display "  " with actual "
    // Mo " gives "Mo".
    WorldActorFilter.PARTNER -> partnerDisplayName?.trim().orEmpty().ifBlank {
        partnerActualName?.trim().orEmpty().ifBlank { filter.label }
    }
    else -> filter.label
}
