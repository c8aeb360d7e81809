/*
 * Draws the record-retention screen as one scrolling column, from top to bottom: a hero card, a
 * heading and explanation, the feature selection list in a card, a hint, an optional error and a
 * confirm button. All state comes from the caller, and this composable holds none of its own. The
 * button only sets confirmationVisible to true. ConfirmAction and DismissAction set that same flag
 * back to false. selectedFeatures, state and selectedNames are passed unchanged to
 * FeatureSelectionList.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RelationshipRetentionGateContent(
    state: RelationshipRetentionState,
    confirmationVisible: MutableState<Boolean>,
    selectedFeatures: Set<RelationshipRetentionFeature>,
    selectedNames: MutableState<List<String>>,
) {
    // The system-bar insets are applied before verticalScroll, so the scrolling area stays clear
    // of the status and navigation bars. The page padding comes after it, so that padding scrolls
    // with the content and the button can still be reached on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.xl3),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = ListenBondShapes.corner28,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            tonalElevation = ListenBondElevation.level1,
        ) {
            RelationshipRetentionHero()
        }
        Text(
            text = "选择记录处理方式",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "当前关系记录按统一内容域处理，请选择全部留存或全部清除。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = ListenBondShapes.corner22,
            color = MaterialTheme.colorScheme.surfaceContainer,
            tonalElevation = ListenBondElevation.level1,
        ) {
            // The caller owns the selection set and the name state, so any change made through the
            // list is visible to the caller and not kept here.
            FeatureSelectionList(
                selectedFeatures = selectedFeatures,
                state = state,
                selectedNames = selectedNames,
            )
        }
        Text(
            text = "选择保留的内容可以通过我的->删除过去关系功能记录中手动清除。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The error line shows only when errorMessage is non-null and not blank. A null, empty or
        // whitespace-only message draws nothing.
        state.errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(ListenBondSpacing.xs))
        // A tap only raises the confirmation flag. The button is disabled while a submission is in
        // flight, so it cannot reopen the confirmation during one.
        Button(
            onClick = { confirmationVisible.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            enabled = !state.submissionInFlight,
        ) {
            // The label reads the same in-flight flag that disables the button, so its text and
            // its enabled state change together.
            ConfirmButtonLabel(state)
        }
        Spacer(Modifier.height(ListenBondSpacing.xl))
    }
}
