/*
 * Renders the probe exchange as a Compose screen driven entirely by `CompanionProbeViewModel`: the
 * screen collects its `state`, opens the route request and marks the current turn opened while the
 * surface is active, then shows one of three contents chosen by `screenMode`. The candidate
 * editor, thread content and reflection content only read the shared `CompanionProbeUiState` and
 * report edits and actions back through callbacks, so every change goes through the view model and
 * returns as new state. The editors count bodies with `countCompanionProbeBodyGraphemes` against a
 * limit of 150, and they disable their inputs whenever `busyAction` is non-null.
 * `CompanionProbeInboxCard` is a separate public entry point built from a thread detail rather
 * than from the view model.
 */
package com.pelvania.mobile.companionprobe

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.listenBondImeAwareInput
import kotlinx.coroutines.Job

/**
 * The top bar calls `onBack(false)` and ignores the Boolean it returns; the error notice's retry
 * and every editor action are wired straight to view model methods.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanionProbeScreen(
    viewModel: CompanionProbeViewModel,
    request: CompanionProbeRouteRequest?,
    isActiveSurface: Boolean,
    onBack: (Boolean) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // The flow is collected with lifecycle awareness, so updates stop arriving while the lifecycle
    // is below the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Both the composition-local flag and the caller's flag must be true; if either is false, the
    // two effects below skip their view model calls.
    val routeSurfaceActive = LocalMobileSurfaceActive.current && isActiveSurface
    // Keyed on the request and the active flag, so `open` runs again whenever the surface turns
    // active again with the same request, for example when it goes false then true after switching
    // away and back. A null request does nothing.
    LaunchedEffect(request, routeSurfaceActive) {
        if (routeSurfaceActive) request?.let(viewModel::open)
    }
    // Restarts whenever the mode, the loading flag, the thread id or the current turn's id or
    // status changes. A restart cancels the coroutine waiting in `join()`, which ends the wait but
    // does not cancel the returned Job itself.
    LaunchedEffect(
        routeSurfaceActive,
        state.loading,
        state.screenMode,
        state.threadDetail?.thread?.id,
        state.currentTurn?.probeTurnId,
        state.currentTurn?.status,
    ) {
        // Marks the turn only once a thread has finished loading in THREAD mode. When
        // `markCurrentTurnOpened` returns null, there is nothing to wait for.
        if (routeSurfaceActive && !state.loading && state.screenMode == CompanionProbeScreenMode.THREAD && state.threadDetail != null) {
            viewModel.markCurrentTurnOpened()?.join()
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = state.toCompanionProbeTopBarUiModel().title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = { onBack(false) }) {
                        Text("返回")
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = ListenBondSpacing.pageHorizontal)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            // Adds a small gap below the top bar before the notices.
            Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
            // Blank messages count as absent. Only the error notice gets a retry action, bound to
            // `viewModel.retry`.
            state.errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                ProbeNotice(message = message, isError = true, onRetry = viewModel::retry)
            }
            state.infoMessage?.takeIf { it.isNotBlank() }?.let { message ->
                ProbeNotice(message = message, isError = false)
            }
            // While loading, the spinner replaces all mode content, including any open editor, but
            // the notices above stay visible.
            if (state.loading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            } else when (state.screenMode) {
                CompanionProbeScreenMode.CANDIDATE -> CompanionProbeCandidateEditor(
                    state = state,
                    onBodyChanged = viewModel::updateDraftBody,
                    onSubmit = viewModel::sendInitialCandidate,
                )
                // A single text callback serves two fields here: edits go to the reply candidate's
                // body when a candidate exists, otherwise to `draftBody`. This matches which field
                // `CompanionProbeThreadContent` shows. The lambda reads `state` from the current
                // composition, so it follows each new state.
                CompanionProbeScreenMode.THREAD -> CompanionProbeThreadContent(
                    state = state,
                    onBodyChanged = { body -> if (state.replyCandidate != null) viewModel.updateReplyCandidateBody(body) else viewModel.updateDraftBody(body) },
                    onBeginReply = viewModel::beginReply,
                    onCreateReplyCandidate = viewModel::createReplyCandidate,
                    onSendReplyCandidate = viewModel::sendReplyCandidate,
                )
                // Unlike thread mode, reflection keeps draft edits and candidate edits on separate
                // callbacks, because its composer and a candidate editor can be shown together.
                CompanionProbeScreenMode.REFLECTION -> CompanionProbeReflectionContent(
                    state = state,
                    onBodyChanged = viewModel::updateDraftBody,
                    onSendMessage = viewModel::sendReflectionMessage,
                    onCreateReplyCandidate = viewModel::createReplyCandidate,
                    onCandidateBodyChanged = viewModel::updateReplyCandidateBody,
                    onSendCandidate = viewModel::sendReplyCandidate,
                )
            }
            Spacer(modifier = Modifier.height(ListenBondSpacing.xl6))
        }
    }
}

/**
 * The title changes once `state.candidate` exists, but the field always edits `draftBody` and
 * never the candidate itself.
 */
@Composable
private fun CompanionProbeCandidateEditor(
    state: CompanionProbeUiState,
    onBodyChanged: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val candidate = state.candidate
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        Text(
            text = if (candidate == null) "写下想传给对方的探探" else "确认这张探探卡",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = "探探不是普通聊天，发送前会先让你确认正文。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = state.draftBody,
            onValueChange = onBodyChanged,
            modifier = Modifier
                .fillMaxWidth()
                .listenBondImeAwareInput(),
            enabled = state.busyAction == null,
            minLines = 4,
            maxLines = 8,
            label = { Text("探探正文") },
            supportingText = { Text("${countCompanionProbeBodyGraphemes(state.draftBody)}/150") },
        )
        // The button needs non-blank text, at most 150 graphemes and no busy action. For example,
        // a 151-grapheme draft stays editable, but the button is disabled.
        Button(
            onClick = onSubmit,
            enabled = state.draftBody.isNotBlank() && countCompanionProbeBodyGraphemes(state.draftBody) <= 150 && state.busyAction == null,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) {
            // The spinner appears only when `busyAction` equals this exact label. Any other busy
            // action leaves the text shown on a disabled button.
            if (state.busyAction == "发送探探") {
                CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
            } else {
                // The label switches to a resend wording when the last send is retryable or needs
                // a new intent; the same `onSubmit` runs either way.
                Text(if (state.sendRetryable || state.sendNeedsNewIntent) "重新发送" else "发送探探")
            }
        }
    }
}

@Composable
private fun CompanionProbeThreadContent(
    state: CompanionProbeUiState,
    onBodyChanged: (String) -> Unit,
    onBeginReply: () -> Unit,
    onCreateReplyCandidate: () -> Unit,
    onSendReplyCandidate: () -> Unit,
) {
    // Draws nothing at all when no thread detail is loaded.
    val detail = state.threadDetail ?: return
    val currentTurn = state.currentTurn
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        // Shows the thread's `turnCount` against a fixed maximum of 10.
        Text(
            text = "探探往返 · ${detail.thread.turnCount}/10",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Turns are shown in ascending `turnIndex` order. Every turn whose `probeTurnId` differs
        // from the current turn's is dimmed, so only the current turn is drawn at full opacity.
        detail.turns.sortedBy { it.turnIndex }.forEach { turn ->
            CompanionProbeTimelineCard(
                body = turn.body,
                label = "第 ${turn.turnIndex} 轮",
                muted = turn.probeTurnId != currentTurn?.probeTurnId,
            )
        }
        val replyCandidate = state.replyCandidate
        // The branches are checked in order: a thread that is not ACTIVE shows only the ended
        // notice, even if a reply candidate or open composer exists. After that come the candidate
        // editor, then the composer, then the reply button. A viewer who is not the recipient,
        // with none of these set, sees no action.
        if (detail.thread.status != CompanionProbeThreadStatus.ACTIVE) {
            Text(
                text = "探探已结束，历史仅供查看。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (replyCandidate != null) {
            ReplyCandidateEditor(
                candidate = replyCandidate,
                state = state,
                onBodyChanged = onBodyChanged,
                onSend = onSendReplyCandidate,
                onRegenerate = onCreateReplyCandidate,
            )
        } else if (state.replyComposerVisible) {
            // The composer edits `draftBody`, and the outer screen sends those edits to
            // `updateDraftBody` because no reply candidate exists yet.
            OutlinedTextField(
                value = state.draftBody,
                onValueChange = onBodyChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .listenBondImeAwareInput(),
                enabled = state.busyAction == null,
                minLines = 3,
                maxLines = 8,
                label = { Text("探探正文") },
                supportingText = { Text("${countCompanionProbeBodyGraphemes(state.draftBody)}/150") },
            )
            // Pressing this button creates a reply candidate from the draft rather than sending
            // it. Once `replyCandidate` is set, the branch above replaces this composer with the
            // candidate editor.
            Button(
                onClick = onCreateReplyCandidate,
                enabled = state.draftBody.isNotBlank() && countCompanionProbeBodyGraphemes(state.draftBody) <= 150 && state.busyAction == null,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("发送") }
        } else if (currentTurn?.viewerRole == CompanionProbeTurnViewerRole.RECIPIENT) {
            // Opens the composer through `beginReply`; this is shown only to the recipient of the
            // current turn.
            OutlinedButton(
                onClick = onBeginReply,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("回复") }
        }
    }
}

@Composable
private fun CompanionProbeReflectionContent(
    state: CompanionProbeUiState,
    onBodyChanged: (String) -> Unit,
    onSendMessage: () -> Unit,
    onCreateReplyCandidate: () -> Unit,
    onCandidateBodyChanged: (String) -> Unit,
    onSendCandidate: () -> Unit,
) {
    // The reflection content is drawn from `state.reflection`, and its own `return` below ends the
    // whole composable.
    val reflection = state.reflection
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
        Text(
            text = "只在这里和聆伴梳理回应，不会把讨论写进双人聊天。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Without a reflection, only the notice is shown, and the early return also skips the
        // composer at the bottom.
        if (reflection == null) {
            Text(
                text = "这段探探已结束，目前没有可写入的讨论 Session。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return
        }
        // Items are drawn in ascending `sequence` order, and a null text becomes an empty string.
        // An empty private message then shows the bubble's placeholder.
        reflection.items.sortedBy { it.sequence }.forEach { item ->
            val text = item.text.orEmpty()
            when (item.kind) {
                CompanionProbeReflectionUiItemKind.PROBE_CARD -> CompanionProbeTimelineCard(
                    body = text,
                    label = "探探卡",
                    muted = true,
                )
                CompanionProbeReflectionUiItemKind.PRIVATE_SESSION_MESSAGE -> ReflectionMessageBubble(
                    text = text,
                    mine = item.messageRole == CompanionProbeMessageRole.USER,
                )
                CompanionProbeReflectionUiItemKind.REPLY_CANDIDATE -> {
                    // Only the history item whose `candidateId` matches the state's current
                    // `replyCandidate` becomes editable. With two candidate items in the history
                    // and one current candidate, the other item renders as a read-only card.
                    val candidate = state.replyCandidate?.takeIf { it.id == item.candidateId }
                    if (candidate != null) {
                        ReplyCandidateEditor(
                            candidate = candidate,
                            state = state,
                            onBodyChanged = onCandidateBodyChanged,
                            onSend = onSendCandidate,
                            onRegenerate = onCreateReplyCandidate,
                        )
                    } else {
                        CompanionProbeTimelineCard(body = text, label = "回复候选", muted = false)
                    }
                }
                CompanionProbeReflectionUiItemKind.TERMINAL_NOTICE -> Text(
                    text = "探探已结束，历史仅供查看。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The composer appears only when the reflection entry allows sending. It has no counter or
        // 150 limit; both buttons only need a non-blank draft and no busy action.
        if (reflection.entry.canSendMessage) {
            OutlinedTextField(
                value = state.draftBody,
                onValueChange = onBodyChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .listenBondImeAwareInput(),
                enabled = state.busyAction == null,
                minLines = 3,
                maxLines = 8,
                label = { Text("继续写入私人 Session") },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                Button(
                    onClick = onSendMessage,
                    enabled = state.draftBody.isNotBlank() && state.busyAction == null,
                    modifier = Modifier.weight(1f).height(48.dp),
                ) { Text("发送") }
                // Builds a reply candidate from the current draft, sharing the same enabled rule
                // as the send button beside it.
                OutlinedButton(
                    onClick = onCreateReplyCandidate,
                    enabled = state.draftBody.isNotBlank() && state.busyAction == null,
                    modifier = Modifier.weight(1f).height(48.dp),
                ) { Text("生成候选") }
            }
        }
    }
}

/**
 * Edits `candidate.body` directly, so the text comes from the candidate and not from `draftBody`.
 * Both callers in this file pass a regenerate callback, so they always get the two-button row.
 */
@Composable
private fun ReplyCandidateEditor(
    candidate: CompanionProbeCandidate,
    state: CompanionProbeUiState,
    onBodyChanged: (String) -> Unit,
    onSend: () -> Unit,
    onRegenerate: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
        Text(text = "回复候选", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            value = candidate.body,
            onValueChange = onBodyChanged,
            modifier = Modifier.fillMaxWidth().listenBondImeAwareInput(),
            enabled = state.busyAction == null,
            minLines = 3,
            maxLines = 8,
            label = { Text("回复正文") },
            supportingText = { Text("${countCompanionProbeBodyGraphemes(candidate.body)}/150") },
        )
        // Without a regenerate callback, a single full-width send button is shown under the same
        // enabled rule.
        if (onRegenerate == null) {
            Button(
                onClick = onSend,
                enabled = candidate.body.isNotBlank() && countCompanionProbeBodyGraphemes(candidate.body) <= 150 && state.busyAction == null,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("发送") }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                Button(
                    onClick = onSend,
                    enabled = candidate.body.isNotBlank() && countCompanionProbeBodyGraphemes(candidate.body) <= 150 && state.busyAction == null,
                    modifier = Modifier.weight(1f).height(48.dp),
                ) { Text("发送") }
                // Regeneration needs no valid body; it is blocked only while an action is busy.
                OutlinedButton(
                    onClick = onRegenerate,
                    enabled = state.busyAction == null,
                    modifier = Modifier.weight(1f).height(48.dp),
                ) { Text("重新生成") }
            }
        }
    }
}

/**
 * `muted` lowers only the body text's opacity to 0.76; the label and the card colours stay the
 * same.
 */
@Composable
private fun CompanionProbeTimelineCard(
    body: String,
    label: String,
    muted: Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.corner14,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        border = BorderStroke(ListenBondStroke.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(ListenBondSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        ) {
            Text(text = label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = body,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (muted) 0.76f else 1f),
            )
        }
    }
}

/**
 * The user's own messages get the primary container colour and others the plain surface container.
 * Blank text is replaced by a placeholder so that the bubble is never empty.
 */
@Composable
private fun ReflectionMessageBubble(text: String, mine: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.corner18,
        color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Text(
            text = text.ifBlank { "（空消息）" },
            modifier = Modifier.padding(ListenBondSpacing.lg),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * The card is derived entirely from `toCompanionProbeInboxCardUiModel()`. When that model has no
 * actions, nothing is drawn.
 */
@Composable
fun CompanionProbeInboxCard(
    detail: CompanionProbeThreadDetail,
    onReply: () -> Unit,
    onDecline: () -> Unit,
    onOpenReflection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val model = detail.toCompanionProbeInboxCardUiModel()
    if (model.actions.isEmpty()) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = ListenBondShapes.corner14,
        color = MaterialTheme.colorScheme.secondaryContainer,
        border = BorderStroke(ListenBondStroke.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(ListenBondSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(text = "收到一张探探卡", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSecondaryContainer)
            // The body is cut to five lines with an ellipsis, so the full text is available only
            // after opening the thread.
            Text(
                text = model.body,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
            ) {
                // Each action gets an equal-width button in model order, with reduced horizontal
                // padding so that several fit on one row. The action's kind picks which of the
                // three callbacks runs.
                model.actions.forEach { action ->
                    OutlinedButton(
                        onClick = {
                            when (action.kind) {
                                CompanionProbeInboxActionKind.REPLY -> onReply()
                                CompanionProbeInboxActionKind.DECLINE -> onDecline()
                                CompanionProbeInboxActionKind.OPEN_REFLECTION -> onOpenReflection()
                            }
                        },
                        modifier = Modifier.weight(1f).height(44.dp),
                        contentPadding = PaddingValues(horizontal = 4.dp),
                    ) { Text(action.label) }
                }
            }
        }
    }
}

/**
 * The Job returned by `onRetry` is discarded here; the retry button appears only when a callback
 * is passed, which in this file happens only for error notices.
 */
@Composable
private fun ProbeNotice(message: String, isError: Boolean, onRetry: (() -> Job?)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message takes all width left over after the retry button, and error notices use the
        // theme's error colour.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            fontSize = ListenBondTypeScale.font12,
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (onRetry != null) {
            IconButton(onClick = { onRetry() }) { Text("重试") }
        }
    }
}
