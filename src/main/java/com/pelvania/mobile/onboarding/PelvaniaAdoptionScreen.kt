/*
 * Shows a one-time onboarding step where the user names a companion, chooses what it calls them
 * and picks a personality, and passes the trimmed choices to `onActivated`.
 * `PelvaniaAdoptionScreen` draws the full-screen background and a scrollable card. The card holds
 * either `AdoptionForm` or, when `fatalError` is set, only that error text. `AdoptionForm` keeps
 * its three inputs in saveable state keyed by `accountId`, stores the personality as its storage
 * key string, and enables the confirm button only when both trimmed names are non-empty and a
 * personality resolves.
 */
package com.pelvania.mobile.onboarding

import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondCoralPrimitives
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import kotlinx.coroutines.flow.Flow

@Composable
fun PelvaniaAdoptionScreen(
    accountId: String,
    gender: String?,
    fatalError: String? = null,
    onActivated: (name: String, ownerCallName: String, personality: PelvaniaAdoptionPersonality) -> Unit
) {
    // Consumes back gestures so this step cannot be dismissed.
    PredictiveBackHandler(enabled = true) { progress: Flow<BackEventCompat> -> progress.collect { } }
    // BoxWithConstraints is used so the top spacer can size itself from the available height,
    // reached through the `this@BoxWithConstraints` label inside the nested Column.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // Drawn first so it sits behind the scrolling column, and cropped to fill the screen
        // whatever its aspect ratio.
        Image(
            painter = painterResource(R.drawable.pelvania_adoption_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Vertical scrolling keeps the card reachable on short screens or with the keyboard open,
        // and the inset paddings keep content clear of the keyboard and the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Pushes the card down by 26% of the available height, clamped to 190–260dp: 800dp
            // gives 208dp, 600dp gives 156dp raised to 190dp, and 1200dp gives 312dp capped at
            // 260dp.
            Spacer(
                modifier = Modifier
                    .height((this@BoxWithConstraints.maxHeight * 0.26f).coerceIn(190.dp, 260.dp))
            )
            // The 16dp side padding applies outside the width limit, so on wide screens the card
            // stops at 520dp and stays centred by the column's alignment.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                tonalElevation = ListenBondElevation.level2,
                shadowElevation = ListenBondElevation.level4
            ) {
                // A non-null `fatalError` replaces the whole form, so no input is shown and
                // `onActivated` cannot be called from this screen in that state.
                if (fatalError == null) {
                    AdoptionForm(
                        accountId = accountId,
                        defaultUserCallName = pelvaniaAdoptionDefaultCallName(gender),
                        onConfirmed = onActivated
                    )
                } else {
                    Text(
                        text = fatalError,
                        modifier = Modifier.padding(ListenBondSpacing.xl6),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
private fun AdoptionForm(
    accountId: String,
    defaultUserCallName: String,
    onConfirmed: (String, String, PelvaniaAdoptionPersonality) -> Unit
) {
    // Keying the saveable state on `accountId` resets all three fields when the account changes,
    // while keeping them across configuration changes for the same account. The default name is
    // the literal shown here.
    var name by rememberSaveable(accountId) { mutableStateOf("聆伴") }
    var userCallName by rememberSaveable(accountId) {
        mutableStateOf(defaultUserCallName)
    }
    // The selection is saved as its storage key string, and it starts as null, so the user must
    // actively pick a personality before confirming.
    var selectedPersonalityKey by rememberSaveable(accountId) {
        mutableStateOf<String?>(null)
    }
    // Recomputed on every recomposition from the saved key, and used both to highlight the
    // selected chip and to gate the confirm button.
    val personality = PelvaniaAdoptionPersonality.fromStorageKey(selectedPersonalityKey)
    // Whitespace-only input does not count, so a name of "   " keeps the button disabled even
    // though the field is not empty.
    val canConfirm = name.trim().isNotEmpty() &&
        userCallName.trim().isNotEmpty() &&
        personality != null

    Column(
        modifier = Modifier.padding(
            horizontal = ListenBondSpacing.xl6,
            vertical = ListenBondSpacing.xl7
        ),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "给你的聆伴起个名吧",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface
        )
        // `take(20)` truncates rather than rejects, so pasting 25 characters keeps the first 20,
        // counted in UTF-16 units.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(20) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("它的名字") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(ListenBondSpacing.md))
        Text(
            text = "你希望你的聆伴怎么称呼你",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        // Gets the same 20-character truncation as the name field, with the same trimming applied
        // at confirm time.
        OutlinedTextField(
            value = userCallName,
            onValueChange = { userCallName = it.take(20) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("称呼") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(ListenBondSpacing.md))
        Text(
            text = "你希望你的聆伴的性格",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        // `selectableGroup` together with each chip's `Role.RadioButton` exposes the chips to
        // accessibility services as one single-choice group. Horizontal scrolling keeps every
        // entry on one line instead of wrapping.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            modifier = Modifier
                .selectableGroup()
                .horizontalScroll(rememberScrollState())
        ) {
            // One chip is drawn per enum entry in declaration order. Tapping an already selected
            // chip writes the same key again, so a selection can be changed but never cleared.
            PelvaniaAdoptionPersonality.entries.forEach { item ->
                val selected = personality == item
                // `heightIn` keeps each chip at least the minimum interactive height, however
                // short its label is.
                Surface(
                    modifier = Modifier
                        .heightIn(min = ListenBondSizing.minInteractive)
                        .selectable(
                            selected = selected,
                            onClick = { selectedPersonalityKey = item.storageKey },
                            role = Role.RadioButton
                        ),
                    shape = MaterialTheme.shapes.large,
                    color = if (selected) {
                        // A selected chip switches to the coral fill and drops its outline, and
                        // its text colour swaps to the card background colour so the label stays
                        // legible.
                        ListenBondCoralPrimitives.accessibleSelectionCoral
                    } else {
                        ListenBondCoralPrimitives.cardBackground
                    },
                    contentColor = if (selected) {
                        ListenBondCoralPrimitives.cardBackground
                    } else {
                        ListenBondCoralPrimitives.titleText
                    },
                    border = if (selected) {
                        null
                    } else {
                        // Only unselected chips get the hairline outline, which separates them
                        // from the card surface.
                        BorderStroke(
                            width = ListenBondStroke.hairline,
                            color = MaterialTheme.colorScheme.outlineVariant
                        )
                    }
                ) {
                    Box(
                        modifier = Modifier.padding(
                            horizontal = 16.dp,
                            vertical = 12.dp
                        ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The text colour is set here explicitly and repeats the Surface
                        // content-colour choice, so both must be changed together.
                        Text(
                            text = item.label,
                            style = MaterialTheme.typography.labelLarge,
                            color = if (selected) {
                                ListenBondCoralPrimitives.cardBackground
                            } else {
                                ListenBondCoralPrimitives.titleText
                            }
                        )
                    }
                }
            }
        }
        // Extra gap on top of the column's own spacing, keeping the confirm button slightly apart
        // from the chip row.
        Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
        // The `personality?.let` check means nothing is sent while no personality resolves, even
        // though `canConfirm` already disables the button in that case. Both names are passed
        // trimmed, so "  Ann " arrives as "Ann".
        Button(
            onClick = {
                personality?.let {
                    onConfirmed(name.trim(), userCallName.trim(), it)
                }
            },
            enabled = canConfirm,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ListenBondSizing.primaryButtonHeight),
            shape = MaterialTheme.shapes.extraLarge,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) {
            Text(
                text = "完成",
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
