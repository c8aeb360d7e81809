/*
 * Draws a chat message's long-press menu as a column of centered chip rows taken from rows, with
 * faint dividers between chips in a row and between rows. A click on any chip except MORE closes
 * the overflow, dismisses the menu and then runs the action. MORE instead flips overflowExpanded,
 * which opens a DropdownMenu of overflowActions anchored to that chip, and its items follow the
 * same close, dismiss, run order. The caller owns overflowExpanded, and every MORE chip and
 * dropdown item reads and writes that one flag. The dropdown shows only while isActiveSurface is
 * true.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondSpacing

/**
 * Takes all menu inputs through its constructor, so the composable body has no parameters and only
 * reads these fields.
 */
internal class MessageLongPressMenuBoxContent(
    private val rows: List<List<MessageMenuActionKey>>,
    private val colors: ListenBondColors,
    private val overflowExpanded: MutableState<Boolean>,
    private val onDismissRequest: () -> Unit,
    private val runAction: (MessageMenuActionKey) -> Unit,
    private val isActiveSurface: Boolean,
    private val overflowActions: List<MessageMenuActionKey>,
) {
    /**
     * Defined as an operator extension on BoxScope, so it can only be called with a BoxScope
     * receiver, as in content() inside a Box. The body uses none of the receiver's members.
     */
    @Composable
    operator fun BoxScope.invoke() {
        Column(
            modifier = Modifier.padding(
                horizontal = ListenBondSpacing.sm,
                vertical = ListenBondSpacing.sm,
            ),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.hairline),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each inner list becomes one centered Row. An empty inner list gives an empty Row,
            // but it still gets a divider after it unless it is the last row.
            rows.forEachIndexed { rowIndex, rowButtons ->
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each chip sits in its own Box, so the MORE dropdown is positioned against
                    // that chip and not against the whole row.
                    rowButtons.forEachIndexed { buttonIndex, button ->
                        Box {
                            val chipLabel = messageLongPressMenuLabel(button)
                            val chipContentDescription = messageLongPressMenuContentDescription(button)
                            // Only DELETE gets the danger accent. Every other key, MORE included,
                            // uses the default accent.
                            val chipAccent = if (button == MessageMenuActionKey.DELETE) {
                                ContextMenuChipAccent.DANGER
                            } else {
                                ContextMenuChipAccent.DEFAULT
                            }
                            // The remember keys cover everything the lambda captures, so a new
                            // runAction, onDismissRequest or state object from the caller rebuilds
                            // the cached click handler. A handler holding an old callback is never
                            // reused.
                            val handleActionClick: () -> Unit = remember(button, overflowExpanded, onDismissRequest, runAction) {
                                ({
                                    // MORE toggles the overflow dropdown and keeps the menu open.
                                    // For other keys, closing the overflow, dismissing the menu and
                                    // then running the action means the action always runs after
                                    // both menus are closed.
                                    if (button == MessageMenuActionKey.MORE) {
                                        overflowExpanded.value = !overflowExpanded.value
                                    } else {
                                        overflowExpanded.value = false
                                        onDismissRequest()
                                        runAction(button)
                                    }
                                })
                            }
                            MessageLongPressMenuAction(
                                label = chipLabel,
                                contentDescription = chipContentDescription,
                                accent = chipAccent,
                                onClick = handleActionClick,
                            )
                            // Only MORE chips host the dropdown. If rows contains MORE more than
                            // once, each copy gets its own DropdownMenu, but they all share
                            // overflowExpanded and so open and close together.
                            if (button == MessageMenuActionKey.MORE) {
                                // For example, isActiveSurface false with overflowExpanded true
                                // gives expanded false. The flag itself is not reset here, so the
                                // dropdown shows again once the surface becomes active.
                                val overflowMenuExpanded = isActiveSurface && overflowExpanded.value
                                // Tapping outside or pressing back only clears the overflow flag.
                                // Unlike choosing an item, it neither calls onDismissRequest nor
                                // runs an action, so the chip menu stays open.
                                val handleDismissRequest = remember(overflowExpanded) {
                                    {
                                        overflowExpanded.value = false
                                    }
                                }
                                // The container is the bottom background at 98% opacity. No tonal
                                // elevation is added, and a level4 shadow sets it apart from the
                                // chips beneath.
                                DropdownMenu(
                                    expanded = overflowMenuExpanded,
                                    onDismissRequest = handleDismissRequest,
                                    containerColor = colors.backgroundBottom.copy(alpha = 0.98f),
                                    tonalElevation = ListenBondElevation.none,
                                    shadowElevation = ListenBondElevation.level4,
                                ) {
                                    // Items follow the order of overflowActions, and an empty list
                                    // opens an empty dropdown.
                                    overflowActions.forEachIndexed { overflowIndex, overflowButton ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                    text = messageLongPressMenuLabel(overflowButton),
                                                    style = MaterialTheme.typography.titleSmall,
                                                    color = if (overflowButton == MessageMenuActionKey.DELETE) {
                                                        // DELETE is the only overflow entry drawn in the
                                                        // danger colour, which matches its chip accent.
                                                        colors.danger
                                                    } else {
                                                        colors.textPrimary
                                                    },
                                                )
                                            },
                                            onClick = {
                                                overflowExpanded.value = false
                                                onDismissRequest()
                                                runAction(overflowButton)
                                            },
                                            colors = MenuDefaults.itemColors(
                                                textColor = if (overflowButton == MessageMenuActionKey.DELETE) {
                                                    colors.danger
                                                } else {
                                                    colors.textPrimary
                                                },
                                            ),
                                            contentPadding = PaddingValues(
                                                horizontal = ListenBondSpacing.md,
                                                vertical = ListenBondSpacing.supportingTextGap,
                                            ),
                                            modifier = Modifier
                                                .heightIn(min = ListenBondSpacing.menuItemMinHeight)
                                                .semantics {
                                                    // Gives accessibility services the text from
                                                    // messageLongPressMenuContentDescription and
                                                    // announces each overflow item as a button.
                                                    contentDescription = messageLongPressMenuContentDescription(overflowButton)
                                                    role = Role.Button
                                                },
                                        )
                                    }
                                }
                            }
                        }
                        // The vertical divider goes only between chips, so a row of n chips gets n
                        // - 1 dividers. For example, three chips give two dividers, and a single
                        // chip gets none.
                        if (buttonIndex < rowButtons.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .height(14.dp)
                                    .width(1.dp)
                                    .background(colors.textPrimary.copy(alpha = 0.08f)),
                            )
                        }
                    }
                }
                // The full-width rule goes only between rows, never after the last one. It is
                // fainter, at 6% alpha, than the 8% chip dividers.
                if (rowIndex < rows.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(colors.textPrimary.copy(alpha = 0.06f)),
                    )
                }
            }
        }
    }
}
