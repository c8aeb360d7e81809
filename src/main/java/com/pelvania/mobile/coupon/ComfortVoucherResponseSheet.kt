/*
 * Shows a Compose modal bottom sheet for a comfort voucher response record, with the counterpart's
 * avatar and notice text, a voice and video call row, a message composer and a "later" button that
 * moves on each tap. All per-prompt state lives in rememberSaveable slots keyed by
 * prompt.responseToken. A new token starts over at HOME with a fresh draft, while recomposition
 * and saved-state restoration keep the current state. Taps and sends reach the caller only through
 * the onLater, onStartCall, onSendMessage and onOpenChat callbacks, and sending runs in a
 * LaunchedEffect driven by the sending flag. The internal helpers below compute the later button's
 * positions, format the granted time and classify failure text.
 */
package com.pelvania.mobile.coupon

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.avatar.normalizeAvatarUrl
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage

import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException

/**
 * Number of taps after which the later button has landed. Tap 1 gives progress 0.5 and a jump to
 * the centre, tap 2 gives progress 1 and the landing, and later taps change nothing.
 */
private const val COMFORT_VOUCHER_LATER_RELOCATIONS = 2
/**
 * Sentinel for the saved later-button coordinates. Stored coordinates are clamped to at least 0
 * before rounding, so a real position can never equal -1.
 */
private const val NO_SAVED_LATER_POSITION = -1

/**
 * Stages whose own lastError is shown in the tertiary colour. Any other non-null stage gets the
 * generic sync-retry notice instead.
 */
internal val RESPONSE_FAILURE_STAGES = setOf(
    ComfortVoucherResponseStage.ACTION_FAILED,
    ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
    ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN,
)

/**
 * busy disables the call buttons, the switch to the composer and the send button. It does not stop
 * taps on the later button or edits to the draft.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComfortVoucherResponseSheet(
    prompt: ComfortVoucherResponseRecord,
    counterpartAvatarUrl: String? = null,
    busy: Boolean = false,
    onLater: (String) -> Boolean,
    onStartCall: (String, ComfortVoucherResponseCallMode) -> Unit,
    onSendMessage: suspend (String, String) -> Boolean,
    onOpenChat: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // skipPartiallyExpanded opens the sheet at full height, and a confirmValueChange that rejects
    // every change means swipes cannot hide it. With the empty onDismissRequest and
    // shouldDismissOnBackPress off, the sheet goes away only when the caller stops composing it.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { false },
    )
    // A new token discards mode, draft, errors and later-button state and re-runs each
    // initializer. The same token keeps them across recomposition and saved-state restoration.
    var mode by rememberSaveable(prompt.responseToken) {
        mutableStateOf(ComfortVoucherResponseSheetMode.HOME)
    }
    var message by rememberSaveable(prompt.responseToken) {
        // The draft starts from canonicalMessageText, or from an empty string when that is null.
        mutableStateOf(prompt.canonicalMessageText.orEmpty())
    }
    // Setting this to true is what starts a send, because the LaunchedEffect in the MESSAGE branch
    // is keyed on it. Since it is saveable, a sheet restored in MESSAGE mode with sending still
    // true runs that effect again with the saved draft.
    var sending by rememberSaveable(prompt.responseToken) { mutableStateOf(false) }
    var error by rememberSaveable(prompt.responseToken) { mutableStateOf<String?>(null) }
    // Counts taps on the later button for this token. It drives the animated progress, the
    // relocation case and the button label.
    var laterTapCount by rememberSaveable(prompt.responseToken) { mutableIntStateOf(0) }
    // NO_SAVED_LATER_POSITION keeps the button in its default place until a tap has positioned it.
    var laterButtonX by rememberSaveable(prompt.responseToken) {
        mutableIntStateOf(NO_SAVED_LATER_POSITION)
    }
    var laterButtonY by rememberSaveable(prompt.responseToken) {
        mutableIntStateOf(NO_SAVED_LATER_POSITION)
    }
    // When set, this replaces the later button's label until the next tap clears it.
    var laterActionError by rememberSaveable(prompt.responseToken) { mutableStateOf<String?>(null) }
    // Plain remember, not keyed by token; the LaunchedEffect below resets the scroll position
    // instead.
    val promptScrollState = rememberScrollState()
    val motionProfile = rememberListenBondMotionProfile()
    // Animates toward 0.5 after the first tap and toward 1 after the second. The offset lambda
    // reads it to slide the button, and reaching 1 switches that lambda's target to the landed
    // corner.
    val laterResizeProgress by animateFloatAsState(
        targetValue = (laterTapCount / COMFORT_VOUCHER_LATER_RELOCATIONS.toFloat()).coerceIn(0f, 1f),
        animationSpec = listenBondControlAnimationSpec(motionProfile),
        label = "comfort-voucher-later-resize",
    )
    // Scrolls the prompt back to the top on first composition and whenever a different token
    // arrives.
    LaunchedEffect(prompt.responseToken) { promptScrollState.scrollTo(0) }

    ModalBottomSheet(
        onDismissRequest = {},
        modifier = modifier,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = ListenBondElevation.none,
        dragHandle = {},
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = false,
        ),
    ) {
        // Enabled in every mode, so back is always consumed here. In MESSAGE it returns to HOME
        // and clears the error, and in HOME it does nothing. Leaving MESSAGE also removes that
        // branch's LaunchedEffect from composition, which cancels a send in flight.
        BackHandler(enabled = true) {
            if (mode == ComfortVoucherResponseSheetMode.MESSAGE) {
                mode = ComfortVoucherResponseSheetMode.HOME
                error = null
            }
        }
        // imePadding lifts the content above the keyboard and navigationBarsPadding keeps it clear
        // of the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = ListenBondSpacing.xl6, vertical = ListenBondSpacing.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Takes all height left above the action area. Its constraints give the pixel bounds
            // that the later button's positions are computed and clamped against.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f, fill = true)
                    .fillMaxWidth(),
            ) {
                // The prompt scrolls inside the box. The later button, declared after this column,
                // is drawn on top of it and placed by offset from the box's top-left.
                Column(
                    modifier = Modifier.verticalScroll(promptScrollState),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    CounterpartAvatar(
                        name = prompt.avatarName,
                        avatarUrl = counterpartAvatarUrl,
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "限伴小情书",
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = "来自${prompt.avatarName.trim()}的回应",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = "收到这份悄悄话的余额已经生效。是否可以暂时放下白天，和\n限伴发生一次语音或视频连接，好好互相安慰一次吗？",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // At most one notice appears. A listed failure stage shows
                        // prompt.lastError, or empty text when that is null. Otherwise any other
                        // non-null stage, or error text that listenBondIsSyncFallbackError
                        // recognises, shows the fixed sync-retry notice. With neither, nothing is
                        // shown.
                        if (prompt.failureStage in RESPONSE_FAILURE_STAGES) {
                            // Failure stages show the error text reported for the prompt.
                            Text(
                                text = prompt.lastError.orEmpty(),
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else if (prompt.failureStage != null || listenBondIsSyncFallbackError(prompt.lastError)) {
                            Text(
                                text = "会话同步已中断，正在自动重试。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }

                    // Status card: the first line is fixed and only the time line depends on the
                    // prompt.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = MaterialTheme.colorScheme.surfaceContainerLow,
                                shape = ListenBondShapes.corner16,
                            )
                            .padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.xl),
                        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "状态：已到账",
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // A null or blank grantedAt gives null and the fixed fallback label.
                        // Unparseable text is shown unchanged after the prefix.
                        Text(
                            text = prompt.grantedAt.formatComfortVoucherGrantedAt()
                                ?.let { "入账时间：$it" }
                                ?: "入账时间：已随余额更新",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Each tap clears the previous error, counts the tap, stores the new position in
                // whole pixels and then calls onLater, whatever the position outcome.
                OutlinedButton(
                    onClick = {
                        laterActionError = null
                        laterTapCount += 1
                        val progress = (laterTapCount / COMFORT_VOUCHER_LATER_RELOCATIONS.toFloat()).coerceIn(0f, 1f)
                        val landTopLeft = targetLaterButtonTopLeft(
                            hasLanded = progress >= 1f,
                            maxWidthPx = constraints.maxWidth.toFloat(),
                            maxHeightPx = constraints.maxHeight.toFloat(),
                        )
                        when (val relocation = computeComfortVoucherLaterRelocation(
                            tapCount = laterTapCount,
                            currentTopLeftX = laterButtonX.takeIf { it != NO_SAVED_LATER_POSITION }?.toFloat(),
                            currentTopLeftY = laterButtonY.takeIf { it != NO_SAVED_LATER_POSITION }?.toFloat(),
                            landTopLeftX = landTopLeft.x,
                            landTopLeftY = landTopLeft.y,
                        )) {
                            is ComfortVoucherLaterRelocation.Reacted -> {
                                // Reacted coordinates are clamped to the box and rounded. With a
                                // 1000 by 800 px box, the first tap stores (500, 400), the box
                                // centre.
                                laterButtonX = relocation.topLeftX.coerceToRangeOrMin(
                                    0.0, constraints.maxWidth.toDouble(),
                                ).roundToInt()
                                laterButtonY = relocation.topLeftY.coerceToRangeOrMin(
                                    0.0, constraints.maxHeight.toDouble(),
                                ).roundToInt()
                            }
                            // The second tap stores the landing spot, which is (0, 0) because
                            // hasLanded is true once progress reaches 1.
                            ComfortVoucherLaterRelocation.Landed -> {
                                laterButtonX = landTopLeft.x.coerceToRangeOrMin(
                                    0.0, constraints.maxWidth.toDouble(),
                                ).roundToInt()
                                laterButtonY = landTopLeft.y.coerceToRangeOrMin(
                                    0.0, constraints.maxHeight.toDouble(),
                                ).roundToInt()
                            }
                            // From the third tap on, the stored position is left unchanged, but
                            // onLater is still called.
                            ComfortVoucherLaterRelocation.AlreadyLanded -> Unit
                        }
                        if (!onLater(prompt.responseToken)) {
                            laterActionError = "还没找到可记录卡片。"
                        }
                    },
                    modifier = Modifier.offset {
                        // The button's width is a fixed 80dp here, not a measured value, and all
                        // clamping below uses this figure.
                        val width = 80.dp.toPx()
                        val height = ListenBondSizing.primaryButtonHeight.toPx()
                        // Both coordinates must be stored. If either is the sentinel, the default
                        // corner is used.
                        val hasSavedPosition = laterButtonX != NO_SAVED_LATER_POSITION &&
                            laterButtonY != NO_SAVED_LATER_POSITION
                        // While the animated progress is below 1, the target is the box centre; at
                        // 1 it becomes (0, 0).
                        val landed = targetLaterButtonTopLeft(
                            hasLanded = laterResizeProgress >= 1f,
                            maxWidthPx = constraints.maxWidth.toFloat(),
                            maxHeightPx = constraints.maxHeight.toFloat(),
                        )
                        // Ease from the saved position toward the landing spot; without a saved
                        // position the button sits in the bottom-right corner.
                        val x = if (hasSavedPosition) {
                            // Linear interpolation: saved + (target - saved) * progress. After the
                            // first tap, both the saved spot and the target are the centre, so x
                            // stays at the centre (500 for a 1000 px box) at every progress value.
                            laterButtonX.toFloat() + (landed.x.toFloat() - laterButtonX.toFloat()) * laterResizeProgress
                        } else {
                            // Default bottom-right placement. At 3x density 80dp is 240 px, so a
                            // 1000 px wide box gives x = 760. This value is not clamped.
                            constraints.maxWidth - width
                        }
                        val y = if (hasSavedPosition) {
                            laterButtonY.toFloat() + (landed.y.toFloat() - laterButtonY.toFloat()) * laterResizeProgress
                        } else {
                            constraints.maxHeight - height
                        }
                        // Only a positioned button is clamped, to [0, box - button size].
                        // coerceAtLeast keeps that upper bound at 0 or more. For example, a centre
                        // of 500 in a 1000 px box with a 240 px button stays 500, below the limit
                        // of 760.
                        val boundedX = if (hasSavedPosition) {
                            x.coerceToRangeOrMin(0f, (constraints.maxWidth - width).coerceAtLeast(0f))
                        } else {
                            x
                        }
                        val boundedY = if (hasSavedPosition) {
                            y.coerceToRangeOrMin(0f, (constraints.maxHeight - height).coerceAtLeast(0f))
                        } else {
                            y
                        }
                        IntOffset(boundedX.roundToInt(), boundedY.roundToInt())
                    },
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        horizontal = ListenBondSpacing.none,
                        vertical = ListenBondSpacing.sm,
                    ),
                ) {
                    // A pending error takes priority over the tap-based label. From the second tap
                    // on, the label changes to the landed text.
                    Text(
                        text = when {
                            laterActionError != null -> laterActionError.orEmpty()
                            laterTapCount >= COMFORT_VOUCHER_LATER_RELOCATIONS -> "会记得叫你的。"
                            else -> "不接通，记起来"
                        },
                        textAlign = TextAlign.Start,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The action area sits below the weighted box and does not scroll. Modes other than
            // HOME and MESSAGE show nothing here.
            when (mode) {
                ComfortVoucherResponseSheetMode.HOME -> {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Both call buttons pass the token and the chosen mode to onStartCall.
                            // Nothing here tracks the call afterwards.
                            ResponseActionButton(
                                label = "语音通话",
                                icon = Icons.Rounded.Call,
                                enabled = !busy,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    onStartCall(prompt.responseToken, ComfortVoucherResponseCallMode.VOICE)
                                },
                            )
                            ResponseActionButton(
                                label = "视频通话",
                                icon = Icons.Rounded.Videocam,
                                enabled = !busy,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    onStartCall(prompt.responseToken, ComfortVoucherResponseCallMode.VIDEO)
                                },
                            )
                        }
                        // Switching to MESSAGE clears any stale error but keeps the saved draft.
                        FilledTonalButton(
                            onClick = {
                                error = null
                                mode = ComfortVoucherResponseSheetMode.MESSAGE
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = ListenBondSizing.primaryButtonHeight)
                                .semantics { role = Role.Button },
                            enabled = !busy,
                            colors = ButtonDefaults.filledTonalButtonColors(
                                containerColor = MaterialTheme.colorScheme.tertiary,
                                contentColor = MaterialTheme.colorScheme.onTertiary,
                            ),
                        ) {
                            Text("↻ 也给 TA 留句安心的话")
                        }
                    }
                }

                ComfortVoucherResponseSheetMode.MESSAGE -> {
                    // Input is cut to 500 characters as it is typed, so pasted text keeps only its
                    // first 500. Any edit clears the error.
                    OutlinedTextField(
                        value = message,
                        onValueChange = {
                            message = it.take(500)
                            error = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .listenBondImeAwareInput()
                            .semantics { contentDescription = "悄悄话" },
                        enabled = !sending,
                        label = { Text("悄悄话") },
                        supportingText = {
                            Text(
                                text = "${message.length}/500",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Default,
                        ),
                        minLines = 3,
                        maxLines = 6,
                    )
                    // The error comes either from the send button's check or from a failed send in
                    // the effect below.
                    if (error != null) {
                        Text(
                            text = error.orEmpty(),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Returns to HOME without clearing the draft or the error. It is disabled
                        // while sending.
                        OutlinedButton(
                            onClick = {
                                mode = ComfortVoucherResponseSheetMode.HOME
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !sending,
                        ) {
                            Text("也可以先安心通话")
                        }
                        // Validation uses the trimmed text, so a draft of only spaces is refused.
                        // The enabled check below already requires non-blank text as well.
                        Button(
                            onClick = {
                                val text = message.trim()
                                if (text.isEmpty() || text.length > 500) {
                                    error = "悄悄话需要 1-500 个字符。"
                                } else {
                                    error = null
                                    // The send does not happen here. Flipping sending starts the
                                    // keyed LaunchedEffect below and disables the field and both
                                    // buttons.
                                    sending = true
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !sending && !busy && message.trim().isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.tertiary,
                                contentColor = MaterialTheme.colorScheme.onTertiary,
                            ),
                        ) {
                            if (sending) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(ListenBondSizing.iconSmall),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.onTertiary,
                                )
                            } else {
                                Text("暖暖地发送")
                            }
                        }
                    }
                    // Keyed on sending, this effect restarts on each change and returns at once
                    // when the flag is false. Only the change from false to true actually sends.
                    LaunchedEffect(sending) {
                        if (!sending) return@LaunchedEffect
                        try {
                            // message is read when the effect starts, so the trimmed draft at that
                            // moment is what gets sent.
                            val submitted = onSendMessage(prompt.responseToken, message.trim())
                            if (submitted) {
                                // Only a true result opens the chat. The sheet itself stays
                                // composed until the caller removes it.
                                onOpenChat(prompt.responseToken)
                            } else {
                                error = "悄悄话没有发出，请再试一次。"
                            }
                        } catch (_: CancellationException) {
                            // rememberSaveable keeps the submitted body for a recreated sheet.
                            throw CancellationException("Comfort voucher composer disappeared")
                        } catch (_: IOException) {
                            // I/O and illegal-state failures get the same retry text as a false
                            // result. Any other exception propagates out of the effect after the
                            // finally block runs.
                            error = "悄悄话没有发出，请再试一次。"
                        } catch (_: IllegalStateException) {
                            error = "悄悄话没有发出，请再试一次。"
                        } finally {
                            // Runs on success, failure and cancellation alike, and re-enables the
                            // composer controls once the attempt ends.
                            sending = false
                        }
                    }
                }

                else -> Unit
            }
        }
    }
}

@Composable
private fun ResponseActionButton(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Shared style for the two call buttons: a hairline outline border and at least the primary
    // button height.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = ListenBondSizing.primaryButtonHeight),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        border = BorderStroke(
            width = ListenBondStroke.hairline,
            color = MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // The icon has no description of its own; the label text beside it is what accessibility
        // services read.
        Icon(imageVector = icon, contentDescription = null)
        // A leading space separates the label from the icon, and the label is kept to one line.
        Text(" $label", maxLines = 1)
    }
}

@Composable
internal fun CounterpartAvatar(name: String, avatarUrl: String?) {
    val avatar = rememberNetworkAvatarImage(normalizeAvatarUrl(avatarUrl))
    // The box carries the accessible description, so the image inside it is left undescribed.
    Box(
        modifier = Modifier
            .size(ListenBondSizing.avatarHero)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .semantics { contentDescription = "$name 的头像" },
        contentAlignment = Alignment.Center,
    ) {
        // A loaded bitmap fills the circle, cropped. Without one, the first character of name is
        // shown, or the fixed fallback when name is empty.
        avatar.value?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } ?: Text(
            text = name.firstOrNull()?.toString() ?: "TA",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

/**
 * Returns null for null or blank input, and returns the trimmed input unchanged when it fits
 * neither accepted form. Otherwise it returns the moment in the device's default zone and locale
 * as year, month, day and 24-hour time.
 */
internal fun String?.formatComfortVoucherGrantedAt(): String? {
    val trimmed = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Accepts ISO-8601 instants or offset date-times; anything else is shown as given.
    val parsed = try {
        // If Instant.parse rejects the text, OffsetDateTime.parse is tried next and its result is
        // converted to an instant.
        Instant.parse(trimmed)
    } catch (_: DateTimeParseException) {
        try {
            OffsetDateTime.parse(trimmed).toInstant()
        } catch (_: DateTimeParseException) {
            // Returning from inside the catch ends the function early with the raw trimmed text.
            return trimmed
        }
    }
    // The result depends on the device's default zone at call time, so the same stored value can
    // read differently on another device.
    return parsed.atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.getDefault()))
}

/** Where the "later" button goes after a tap: it dodges once, lands on the next tap, then stays. */
internal sealed class ComfortVoucherLaterRelocation {
    /**
     * Holds the new top-left in pixels, before the caller clamps it to the box.
     */
    data class Reacted(val topLeftX: Double, val topLeftY: Double) : ComfortVoucherLaterRelocation()
    /**
     * The caller supplies the landing spot itself, so this case carries no coordinates.
     */
    data object Landed : ComfortVoucherLaterRelocation()
    /**
     * Returned for every tap after the landing; the caller leaves the saved position alone.
     */
    data object AlreadyLanded : ComfortVoucherLaterRelocation()
}

/**
 * Pixel coordinates of a top-left corner, relative to the box.
 */
internal data class ComfortVoucherLaterTopLeft(val x: Double, val y: Double)

/** The landing spot is the box's top-left corner; before landing the button heads for the box's centre. */
internal fun targetLaterButtonTopLeft(hasLanded: Boolean, maxWidthPx: Float, maxHeightPx: Float): ComfortVoucherLaterTopLeft =
    if (hasLanded) ComfortVoucherLaterTopLeft(0.0, 0.0) else ComfortVoucherLaterTopLeft(maxWidthPx / 2.0, maxHeightPx / 2.0)

/** Before landing, the button jumps from its saved spot (or straight, with none) to the given target. */
internal fun computeComfortVoucherLaterRelocation(
    tapCount: Int,
    currentTopLeftX: Float?,
    currentTopLeftY: Float?,
    landTopLeftX: Double,
    landTopLeftY: Double,
): ComfortVoucherLaterRelocation = when {
    /**
     * The tap count is checked before the position, so from tap 2 on the saved position is
     * ignored.
     */
    tapCount > COMFORT_VOUCHER_LATER_RELOCATIONS -> ComfortVoucherLaterRelocation.AlreadyLanded
    tapCount == COMFORT_VOUCHER_LATER_RELOCATIONS -> ComfortVoucherLaterRelocation.Landed
    /**
     * With no saved position, the target is used as is, so tap 1 gives the box centre. With a
     * saved position, the midpoint is taken: saved (0, 0) and target (500, 400) give (250, 200).
     */
    currentTopLeftX == null || currentTopLeftY == null -> ComfortVoucherLaterRelocation.Reacted(landTopLeftX, landTopLeftY)
    else -> ComfortVoucherLaterRelocation.Reacted((currentTopLeftX + landTopLeftX) / 2, (currentTopLeftY + landTopLeftY) / 2)
}

/** coerceIn that yields the minimum instead of throwing when the range is empty. */
internal fun <T : Comparable<T>> T.coerceToRangeOrMin(min: T, max: T): T = if (max < min) min else coerceIn(min, max)

/** A failure text that tells of an interrupted sync, which the sheet shows as an automatic retry. */
internal fun listenBondIsSyncFallbackError(message: String?): Boolean = message?.contains("同步") == true
