package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

// Card that draws one saved private content item, with its messages or summary,
// the retry action, the saved date and the optional open action.
@Composable
@Suppress("LongParameterList")
private fun PrivateSavedContentCard(
    item: PrivateSavedContentItem,
    isDeleting: Boolean,
    isRetrying: Boolean,
    onRetry: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    val colors = rememberListenBondColors()
    val presentation = privateSavedContentCardPresentation(
        kind = item.kind,
        status = item.status,
        generationOutcome = item.generationOutcome,
        isRetrying = isRetrying,
    )
    ListenBondModuleSurface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onOpen != null) {
                    Modifier.listenBondPressable(
                        interactionFeedback = ListenBondInteractionFeedback.Subtle,
                        roleDescription = if (item.kind == PrivateSavedContentKind.NOTES) {
                            "打开小记详情"
                        } else {
                            "打开收藏详情"
                        },
                        onClick = onOpen,
                    )
                } else {
                    // Without onOpen the card gets a plain Modifier, with no click handling and no
                    // role description.
                    Modifier
                },
            ),
        shape = ListenBondShapes.rockTeaCard,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            if (item.messages.isEmpty()) {
                // A summary that is null or only whitespace falls back to the presentation
                // placeholder, so the card never shows empty text.
                Text(
                    text = item.aiSummary?.takeIf { it.isNotBlank() }
                        ?: presentation.summaryPlaceholder,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                )
            } else {
                // When messages exist, the summary is not shown; each message is cut to one line
                // with an ellipsis.
                item.messages.forEach { message ->
                    Text(
                        text = privateSavedContentListMessageText(message),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (item.status.canRetry) {
                Button(
                    onClick = onRetry,
                    enabled = !isDeleting && !isRetrying,
                ) {
                    // The presentation is built with isRetrying, so the spinner follows the same
                    // flag that disables the button.
                    if (presentation.showsRetryProgress) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(text = presentation.retryLabel)
                }
            }
            // Arrangement.End pushes the saved date to the right edge of the card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = privateSavedContentListDateText(item.savedAt),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textSecondary,
                )
            }
        }
    }
}
