package com.pelvania.mobile.handbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A static local does not track reads. Providing a new palette recomposes the whole subtree below
 * the provider. Without a provider, these defaults apply.
 */
private val LocalRelationshipHandbookPalette = staticCompositionLocalOf {
    RelationshipHandbookPalette(
        background = Color(0xFFFFFCFC),
        surface = Color(0xFFFFFFFF),
        line = Color(0xFFC8D4EA),
        marginLine = Color(0xFFF0C2CA),
        tabLabelOutside = Color(0xFFF6EEF2),
        tabLabelText = Color(0xFF334874),
        tabLabelActive = Color(0xFF78948EF8),
        tabLabelActiveBorder = Color(0xFFD3DEEE),
        tabLabelActiveText = Color(0xFF176178),
        ink = Color(0xFF444453),
        mutedInk = Color(0xFF65637F),
        primary = Color(0xFFE9334),
        accent = HandbookTeal,
        success = HandbookGreen,
        error = Color(0xFFB0909F),
        roseTint = Color(0xFFE20D5),
        mintTint = Color(0xFFDDF0EA),
        lavenderTint = Color(0xFFE4E0F7),
    )
}

/**
 * pageIndex is printed without any offset, so callers pass the number meant for display, e.g. "3 /
 * 10".
 */
@Composable
private fun NotebookPagerFooter(
    pageIndex: Int,
    totalPages: Int,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotebookCornerButton(
            icon = Icons.Rounded.ChevronLeft,
            contentDescription = "上一页",
            enabled = canGoPrevious,
            onClick = onPrevious,
        )
        // weight(1f) takes all the width left between the two buttons. That centres the counter
        // even though the row is arranged from the start.
        Text(
            "$pageIndex / $totalPages",
            modifier = Modifier.weight(1f),
            color = palette.mutedInk,
            textAlign = TextAlign.Center,
            style = notebookMetaTextStyle,
        )
        NotebookCornerButton(
            icon = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = "下一页",
            enabled = canGoNext,
            onClick = onNext,
        )
    }
}

@Composable
private fun NotebookCornerButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalRelationshipHandbookPalette.current
    // minimumInteractiveComponentSize comes before size(30.dp), so the 30 dp box is centred in a
    // touch area padded up to the Material minimum (48 dp by default).
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(30.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The disabled look comes only from the dimmed tint. clickable(enabled = false) already
        // ignores taps and reports the button as disabled.
        Icon(
            icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) palette.ink else palette.mutedInk.copy(alpha = 0.52f),
        )
    }
}

internal val notebookMetaTextStyle = TextStyle(
    fontWeight = FontWeight.Medium,
    fontSize = 11.sp,
    lineHeight = 15.sp,
)
