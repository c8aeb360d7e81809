package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * Card-style state with a title, a message and at most one action button.
 */
@Composable
private fun PrivateSavedContentMessageState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    val colors = rememberListenBondColors()
    // The caller's modifier goes to the outer surface; the inner column always fills that
    // surface's width.
    ListenBondModuleSurface(
        modifier = modifier,
        shape = ListenBondShapes.rockTeaCard,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = message,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button appears only when actionLabel is non-null; passing onAction without a
            // label shows nothing, and the default onAction does nothing.
            actionLabel?.let { label ->
                Button(onClick = onAction) {
                    Text(text = label)
                }
            }
        }
    }
}

@Composable
private fun PrivateSavedContentInlineNotice(
    message: String,
    isError: Boolean,
) {
    val colors = rememberListenBondColors()
    // isError switches the background and the text colour together, so error text always sits on
    // errorContainer with its matching onErrorContainer colour.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.rockTeaTag,
        color = if (isError) MaterialTheme.colorScheme.errorContainer else colors.accentSoft,
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(ListenBondSpacing.xl),
            color = if (isError) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                colors.textPrimary
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Route effects only run while this surface is the active one.
fun shouldRunPrivateSavedContentRouteEffects(isActiveSurface: Boolean): Boolean = isActiveSurface
