package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTypeScale

@Composable
private fun CoShootCaptureControlIcon(
    icon: ImageVector,
    contentDescription: String,
    stateBadge: String? = null,
    enabled: Boolean,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // A null, empty or whitespace-only badge counts as no badge, so the compact circular layout is
    // used.
    val badgeVisible = !stateBadge.isNullOrBlank()
    // With a badge, the container must fit the actionLarge button plus the badge row, so it grows
    // from these minimums. Without one, it matches the button size exactly.
    val buttonModifier = if (badgeVisible) {
        Modifier
            .widthIn(min = 64.dp)
            .heightIn(min = 68.dp)
    } else {
        Modifier.size(ListenBondSizing.actionLarge)
    }
    val containerShape = if (badgeVisible) {
        ListenBondShapes.corner28
    } else {
        ListenBondShapes.full
    }
    val actionContainerColor = if (active) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.96f)
    } else {
        MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.84f)
    }
    Surface(
        modifier = buttonModifier,
        shape = containerShape,
        color = actionContainerColor,
    ) {
        if (badgeVisible) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconButton(
                    onClick = onClick,
                    modifier = Modifier
                        .size(ListenBondSizing.actionLarge)
                        .semantics {
                            this.contentDescription = contentDescription
                        },
                    enabled = enabled,
                ) {
                    // The label is set on the IconButton's semantics, so the icon stays unlabeled
                    // to avoid a second announcement.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = if (active) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.inverseOnSurface
                        },
                    )
                }
                // Badge text is removed from the semantics tree, so screen readers announce only
                // the button's contentDescription. Any state shown in the badge must also be in
                // that description to be heard.
                Text(
                    text = requireNotNull(stateBadge),
                    modifier = Modifier
                        .padding(top = ListenBondSpacing.xxs)
                        .clearAndSetSemantics { },
                    color = if (active) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.inverseOnSurface
                    },
                    fontSize = ListenBondTypeScale.font9,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        } else {
            IconButton(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { this.contentDescription = contentDescription },
                enabled = enabled,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = if (active) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.inverseOnSurface
                    },
                )
            }
        }
    }
}

/**
 * Walks the baseContext chain through wrappers until an Activity is found, or returns null when
 * the chain ends without one.
 */
private fun android.content.Context.findActivity(): android.app.Activity? {
    var current = this
    while (current is android.content.ContextWrapper) {
        // Checked before unwrapping, because an Activity is itself a ContextWrapper.
        if (current is android.app.Activity) return current
        current = current.baseContext
    }
    return current as? android.app.Activity
}
