package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondTransparentColor

/**
 * Fixed cover height; the avatar and toggle are anchored inside this box, so changing it moves
 * them with the cover's bottom edge.
 */
private val PairWorldCoverHeight = 320.dp

// Cover panel with the profile avatar and the filter toggle overlaid at its bottom end.
@Composable
internal fun PairWorldHeader(
    profileName: String,
    profileAvatarUrl: String,
    coverImageUrl: String,
    coverImageLocalPath: String,
    personalMode: Boolean,
    filtersExpanded: Boolean,
    onBack: () -> Unit,
    onOpenComposer: () -> Unit,
    onToggleFilters: () -> Unit,
    onPickCoverImage: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(PairWorldCoverHeight)) {
            // Declared first so it draws beneath the avatar column, because Box stacks later
            // children on top. Moving it after the column would hide the avatar and toggle.
            HeaderCoverPanel(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .fillMaxSize()
                        .align(Alignment.TopCenter),
                coverImageUrl = coverImageUrl,
                coverImageLocalPath = coverImageLocalPath,
                personalMode = personalMode,
                onBack = onBack,
                onOpenComposer = onOpenComposer,
                onPickCoverImage = onPickCoverImage
            )
            // Inset from the cover's bottom-end corner by the end and bottom padding.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = ListenBondSpacing.xl, bottom = ListenBondSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This transparent circle only draws a hairline ring. The xxs avatar padding
                // leaves a gap inside it, so the ring spans 64.dp plus twice xxs.
                Surface(
                    shape = CircleShape,
                    color = listenBondTransparentColor(),
                    border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.onMediaMuted)
                ) {
                    HeaderProfileAvatar(
                        profileName = profileName,
                        profileAvatarUrl = profileAvatarUrl,
                        size = 64.dp,
                        modifier = Modifier.padding(ListenBondSpacing.xxs)
                    )
                }
                // Centered under the avatar by the column's alignment, sm apart.
                FilterToggleButton(
                    filtersExpanded = filtersExpanded,
                    onToggleFilters = onToggleFilters
                )
            }
        }
    }
}
