package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondSpacing

// Empty-state panel shown in the timeline when the current actor and source filters match nothing.
@Composable
private fun TimelineEmptyState(
    selectedActors: Set<WorldActorFilter>,
    selectedSources: Set<WorldSourceFilter>,
    personalMode: Boolean = false,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl6),
        shape = PairWorldShape.section,
        color = PairWorldPalette.surface,
    ) {
        Column(
            modifier = Modifier.padding(ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            // personalMode picks the personal-feed wording. The default of false keeps the
            // shared-feed wording.
            Text(
                text = if (personalMode) "当前筛选下还没有可展示的个人动态" else "当前筛选下还没有可展示的共同动态",
                color = PairWorldPalette.ink,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The hint changes with the mode in the same way as the title, so the two always
            // describe the same feed.
            Text(
                text = if (personalMode) {
                    "后端里暂时还没有命中当前筛选的个人动态，可以切回“全部”或者把来源再放宽一点。"
                } else {
                    "后端里暂时还没有命中当前筛选的共享资产，可以切回“全部”或者把来源再放宽一点。"
                },
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Both filter sets are listed in their own iteration order, joined with " / ". An
            // empty set leaves its label with nothing after it.
            Text(
                text = "发出方：${selectedActors.joinToString(separator = " / ", transform = ::timelineActorName)}  ·  来源：${selectedSources.joinToString(separator = " / ", transform = ::timelineSourceName)}",
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
