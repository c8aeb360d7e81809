package com.pelvania.mobile.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction

internal class NativeCallScreenContent(
    private val state: NativeCallUiState,
    private val colors: ListenBondColors,
    val counterpartName: String,
    private val infoChips: List<String>,
    private val connectionPresentation: NativeCallConnectionPresentation,
    val quickActions: List<NativeCallQuickActionModel>,
    private val onToggleMicrophone: () -> Unit,
    private val onToggleSpeaker: () -> Unit,
    private val onToggleCamera: () -> Unit,
    private val onSwitchCamera: () -> Unit,
    private val bottomBarStyle: NativeCallBottomBarStyle,
    private val onDismissTerminalReason: () -> Unit,
    private val onDecline: () -> Unit,
    private val onAccept: () -> Unit,
    private val callState: NativeCallState?,
    val onLeave: () -> Unit,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) {
        Column(
            modifier =
                with(boxScope) {
                    Modifier
                        .align(Alignment.TopCenter)
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        // At least the visible height, so SpaceBetween keeps the actions at the bottom.
                        .heightIn(min = maxHeight)
                },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = ListenBondSpacing.majorSection),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.module),
                ) {
                    CallHero(
                        icon = callHeroIcon(state),
                        label = state.counterpartDisplayName,
                        avatarUrl = state.counterpartAvatarUrl,
                        iconColor = colors.accent,
                        backgroundColor = colors.moduleBackground,
                    )
                    Text(
                        text = counterpartName,
                        style = MaterialTheme.typography.headlineMedium,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    if (infoChips.isNotEmpty()) {
                        Text(
                            text = infoChips.joinToString(" · "),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    if (connectionPresentation.phase != NativeCallConnectionPhase.CONNECTED &&
                        connectionPresentation.phase != NativeCallConnectionPhase.TERMINAL &&
                        connectionPresentation.phase != NativeCallConnectionPhase.ERROR
                    ) {
                        NativeCallConnectionStatusCard(
                            presentation = connectionPresentation,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text(
                            text = state.title,
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.textSecondary,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = state.message,
                            style = MaterialTheme.typography.bodyLarge,
                            color = colors.textSecondary,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            state.actionErrorMessage?.takeIf(String::isNotBlank)?.let { message ->
                CallNoticePill(
                    text = message,
                    contentColor = colors.textPrimary,
                    containerColor = colors.bubbleOther,
                    borderColor = colors.bubbleOtherBorder,
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl4),
            ) {
                if (quickActions.isNotEmpty()) {
                    NativeCallQuickActionRow(
                        actions = quickActions,
                        onAction = remember(onToggleMicrophone, onToggleSpeaker, onToggleCamera, onSwitchCamera) {
                            NativeImmersiveQuickActionHandler(
                                onToggleMicrophone = onToggleMicrophone,
                                onToggleSpeaker = onToggleSpeaker,
                                onToggleCamera = onToggleCamera,
                                onSwitchCamera = onSwitchCamera,
                            )
                        },
                    )
                }
                when (bottomBarStyle) {
                    NativeCallBottomBarStyle.DISMISS_ONLY ->
                        ListenBondTextAction(
                            onClick = onDismissTerminalReason,
                        ) {
                            Text("关闭")
                        }
                    NativeCallBottomBarStyle.DECISION ->
                        NativeIncomingDecisionBar(
                            actionInFlight = state.actionInFlight,
                            onDecline = onDecline,
                            onAccept = onAccept,
                        )
                    NativeCallBottomBarStyle.HANGUP_ONLY,
                    NativeCallBottomBarStyle.HANGUP_WITH_QUICK_ACTIONS -> {
                        NativeHangupAction(
                            text = if (callState?.status == "joined" || state.roomActive) "结束通话" else "取消通话",
                            actionInFlight = state.actionInFlight,
                            onClick = onLeave,
                        )
                    }
                    else -> Unit
                }
            }
        }
    }
}
