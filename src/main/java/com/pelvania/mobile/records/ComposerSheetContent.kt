/*
 * Draws a full-screen sheet for writing a post: a top row with close and publish actions, then a
 * bordered panel with a multi-line text field and a media grid. The composable keeps no state of
 * its own. Every text edit, media add or remove, close and publish goes up through the callbacks.
 * It shows whatever `draft` the caller passes in on each recomposition, so the caller owns the
 * draft and must supply an updated one for any change to appear. `publishEnabled` both gates the
 * publish action and switches its label to the in-progress text.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.ListenBondTextFieldTone
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors

@Composable
internal fun ComposerSheetContent(
    publishEnabled: Boolean,
    draft: WorldComposerDraft,
    onClose: () -> Unit,
    onPublish: () -> Unit,
    onTextChange: (String) -> Unit,
    onAddMedia: () -> Unit,
    onRemoveMedia: (String) -> Unit,
    personalMode: Boolean
) {
    // System-bar insets are applied before the content padding and before `verticalScroll`, so the
    // scrolling area stays inside the status and navigation bars. A long draft plus media can then
    // scroll instead of being clipped.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ListenBondTextAction(
                onClick = onClose
            ) {
                Text("Close")
            }
            // Publish is clickable only when the caller allows it and `draft.canPublish()` agrees.
            // For example, with `publishEnabled` true but `canPublish()` false, the button shows
            // the normal label but is disabled. With `publishEnabled` false, it is disabled and
            // shows the in-progress label.
            ListenBondTextAction(
                onClick = onPublish,
                enabled = publishEnabled && draft.canPublish()
            ) {
                PublishActionLabel(publishEnabled)
            }
        }

        Surface(
            shape = ListenBondShapes.corner28,
            color = PairWorldPalette.surfaceMuted,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.dividerLight)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl3),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
                horizontalAlignment = Alignment.Start
            ) {
                // The field is controlled: it always displays `draft.text`, and typing only
                // reaches `onTextChange`. A caller that ignores the change leaves the text as it
                // was. The 168dp minimum height and six minimum lines keep the field tall even
                // while empty.
                OutlinedTextField(
                    value = draft.text,
                    onValueChange = onTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 168.dp)
                        .listenBondImeAwareInput(),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    placeholder = { ComposerFieldPlaceholder(personalMode) },
                    minLines = 6,
                    shape = ListenBondShapes.corner24,
                    colors = listenBondTextFieldColors(ListenBondTextFieldTone.GLASS)
                )
                // The grid lists `draft.media` and receives the add and remove callbacks
                // unchanged, so media changes also flow back through the caller's draft.
                ComposerMediaGrid(
                    items = draft.media,
                    onAddMedia = onAddMedia,
                    onRemoveMedia = onRemoveMedia
                )
            }
        }
    }
}

/** The publish action's label; while publishing is not allowed it reads as in progress. */
@Composable
private fun PublishActionLabel(publishEnabled: Boolean) {
    Text(if (publishEnabled) "发布" else "发布中...")
}

/** Empty-field hint: a personal space writes for oneself, a pair world writes to the partner. */
@Composable
private fun ComposerFieldPlaceholder(personalMode: Boolean) {
    Text(if (personalMode) "写点什么给自己..." else "想和 TA 分享点什么...")
}
