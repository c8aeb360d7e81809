/*
 * Draws the daily moment screen as a fixed artboard that is scaled to the available space. It
 * shows prompt questions, photo slots for the user and, when bound, the partner, plus a voice
 * area, a status banner and retry controls. Each item is placed from a pixel rect multiplied by
 * the viewport's scales. LifeScreenMomentSurface derives the enable flags and the status text from
 * LifeScreenUiState and passes them to LifeScreenMomentArtboard, which lays out the children.
 * Deleting a photo takes two steps: a slot's delete button only records the prompt type and photo
 * id in saved state, and the confirmation dialog then calls the real onDeletePhoto. All placement
 * goes through absolutePositionedRect, which turns scaled pixels into a dp offset and size.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

import com.pelvania.mobile.R
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondTransparent as ListenBondTransparent
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.avatar.normalizeAvatarUrl
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage

/**
 * Voice controls need an active surface, a known capsule date, no load in progress and no voice
 * operation in flight; failing any one check disables them. This rule does not look at
 * isInteractionBlocked or historical read-only mode.
 */
internal fun lifeScreenMomentVoiceInteractionEnabled(
    state: LifeScreenUiState,
    isActiveSurface: Boolean,
): Boolean = isActiveSurface && state.capsuleDate != null && !state.loading && !state.voice.busy

/**
 * Adds the historical read-only check on top of the interaction rule. On a past date this can be
 * false while voiceInteractionEnabled is still true.
 */
internal fun lifeScreenMomentVoiceMutationEnabled(
    state: LifeScreenUiState,
    isActiveSurface: Boolean,
    historicalReadOnly: Boolean,
): Boolean = lifeScreenMomentVoiceInteractionEnabled(state, isActiveSurface) && !historicalReadOnly

/**
 * Picks the backdrop drawable from the binding state. The same flag picks the layout in
 * LifeScreenMomentArtboard, so the background and the anchor positions switch together.
 */
internal fun lifeScreenMomentBackgroundResource(relationshipBound: Boolean): Int {
    return if (relationshipBound) R.drawable.shunjian else R.drawable.tongpai1back
}

/**
 * Entry point for the moment screen. It computes three enable flags: photo interaction, voice
 * interaction and voice mutation. It builds the status banner text and owns the pending delete
 * selection. The artboard's delete callback is swapped for one that only stores the selection, and
 * the AlertDialog drawn over the artboard performs the actual onDeletePhoto call after checking
 * the date again.
 */
@Composable
internal fun LifeScreenMomentSurface(
    state: LifeScreenUiState,
    renderBackground: Boolean = true,
    remoteImageConfig: LifeScreenRemoteImageConfig,
    relationshipBound: Boolean,
    historicalReadOnly: Boolean = false,
    isActiveSurface: Boolean,
    onStartLifeScreenVoiceRecording: () -> Boolean,
    onStopLifeScreenVoiceRecording: () -> Unit,
    onConfirmLifeScreenVoiceDraft: () -> Unit,
    onDiscardLifeScreenVoiceDraft: () -> Unit,
    onManagePhoto: (String) -> Unit,
    onDeletePhoto: (String, String) -> Unit,
    onRetryPhotoUpload: (String) -> Unit,
    onRetryFailedPhotoUploads: () -> Unit,
    onToggleVoicePlayback: (String, String?, String?) -> Unit,
    playingVoiceKey: String?,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
) {
    val colors = rememberListenBondColors()
    // Photo interaction is also blocked in historical read-only mode and while
    // state.isInteractionBlocked is set; voice uses its own two flags below.
    val interactionEnabled = isActiveSurface && !historicalReadOnly && !state.isInteractionBlocked
    val voiceInteractionEnabled = lifeScreenMomentVoiceInteractionEnabled(state, isActiveSurface)
    val voiceMutationEnabled = lifeScreenMomentVoiceMutationEnabled(state, isActiveSurface, historicalReadOnly)
    // Pending delete target as (promptType, photoId); a non-null value shows the confirmation
    // dialog. It is kept in saveable state, so it survives recreation together with
    // lastDeleteResetKey.
    val selectedPhotoForDelete = rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
    // Uses only each prompt's trimmed type, own photo id and own uploaded flag, so changes on the
    // partner side do not cancel a pending delete. Example: if the own slot's uploaded flag flips
    // from true to false, the key changes and the dialog is closed.
    val promptTypesKey = state.prompts.map { prompt ->
        listOf(
            prompt.type.trim(),
            prompt.self.photoId.orEmpty().trim(),
            prompt.self.uploaded.toString(),
        )
    }
    // Drop a pending delete confirmation when the date, binding or own slots change.
    val deleteResetKey = listOf(state.capsuleDate, relationshipBound, promptTypesKey).toString()
    // Saved so that, if the date, binding or own slots differ after a restore, the first effect
    // run sees the stale key and clears the restored selection. On a plain first composition the
    // two keys are equal and nothing is cleared.
    var lastDeleteResetKey by rememberSaveable { mutableStateOf(deleteResetKey) }
    // The effect restarts whenever one of its keys changes. The string comparison keeps it from
    // clearing the selection when the restart comes with an equal combined key.
    LaunchedEffect(state.capsuleDate, relationshipBound, promptTypesKey) {
        if (lastDeleteResetKey != deleteResetKey) {
            lastDeleteResetKey = deleteResetKey
            selectedPhotoForDelete.value = null
        }
    }
    // A non-blank error message takes priority. Otherwise a positive local upload failure count
    // produces a retry hint that contains the count, for example 3 in the plural form. A blank
    // error with zero failures gives null, which hides the banner.
    val statusMessage = state.errorMessage?.takeIf { it.isNotBlank() }
        ?: state.takeIf { it.localPhotoUploadFailureCount > 0 }?.let { status ->
            when (val count = status.localPhotoUploadFailureCount) {
                1 -> "有 1 张照片未上传成功，可在图片槽中重试"
                else -> "有 $count 张照片未上传成功，可在图片槽中重试"
            }
        }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (renderBackground) Modifier.background(colors.backgroundPage) else Modifier),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The artboard never receives the real onDeletePhoto. Its slots only set
            // selectedPhotoForDelete, and the deletion runs from the dialog below.
            LifeScreenMomentArtboard(
                state = state,
                renderBackground = renderBackground,
                remoteImageConfig = remoteImageConfig,
                relationshipBound = relationshipBound,
                historicalReadOnly = historicalReadOnly,
                isActiveSurface = isActiveSurface,
                interactionEnabled = interactionEnabled,
                voiceInteractionEnabled = voiceInteractionEnabled,
                voiceMutationEnabled = voiceMutationEnabled,
                currentAvatarUrl = currentAvatarUrl,
                counterpartyAvatarUrl = counterpartyAvatarUrl,
                statusMessage = statusMessage,
                onManagePhoto = onManagePhoto,
                onDeletePhoto = { promptType, photoId ->
                    selectedPhotoForDelete.value = promptType to photoId
                },
                onRetryPhotoUpload = onRetryPhotoUpload,
                onRetryFailedPhotoUploads = onRetryFailedPhotoUploads,
                onStartRecording = onStartLifeScreenVoiceRecording,
                onStopRecording = onStopLifeScreenVoiceRecording,
                onConfirmVoiceDraft = onConfirmLifeScreenVoiceDraft,
                onDiscardVoiceDraft = onDiscardLifeScreenVoiceDraft,
                onToggleVoicePlayback = onToggleVoicePlayback,
                playingVoiceKey = playingVoiceKey,
            )
        }
        // The dialog appears only while the surface is active and not historical. If the surface
        // goes inactive, the selection stays set and the dialog comes back once the surface is
        // active again, unless the reset effect has cleared it in the meantime.
        selectedPhotoForDelete.value?.let { (promptType, photoId) ->
            if (isActiveSurface && !historicalReadOnly) {
                // Confirm checks at click time that displayedLocalDateKey still equals capsuleDate
                // and that interaction is not blocked. If either check fails, it returns without
                // deleting and leaves the dialog open; a null or different displayed day is one
                // example. The body text depends on whether a relationship is bound.
                AlertDialog(
                    onDismissRequest = { selectedPhotoForDelete.value = null },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                state.displayedLocalDateKey
                                    ?.takeIf { it == state.capsuleDate && !state.isInteractionBlocked }
                                    ?.let { onDeletePhoto(promptType, photoId) }
                                    ?: return@TextButton
                                selectedPhotoForDelete.value = null
                            },
                        ) {
                            Text("删除")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { selectedPhotoForDelete.value = null }) {
                            Text("取消")
                        }
                    },
                    title = { Text("确认删除图片") },
                    text = {
                        Text(
                            if (relationshipBound) {
                                "删除后，对方将不再看到当前位置的图片。"
                            } else {
                                "删除后，这个位置会重新变为空白。"
                            },
                        )
                    },
                )
            }
        }
    }
}

/**
 * Lays out the artboard inside BoxWithConstraints. The layout for the binding state supplies
 * anchor rects in artboard pixels, and lifeScreenMomentViewport turns the measured size into
 * scaleX, scaleY and visualScale. Positions and sizes use scaleX for horizontal values and scaleY
 * for vertical ones, while icons, the spinner and avatars use visualScale. Children are drawn in
 * this order: backdrop, prompt text, photo slots, voice area, banner, bulk retry button. Later
 * ones draw on top.
 */
@Composable
private fun LifeScreenMomentArtboard(
    state: LifeScreenUiState,
    renderBackground: Boolean,
    remoteImageConfig: LifeScreenRemoteImageConfig,
    relationshipBound: Boolean,
    historicalReadOnly: Boolean,
    isActiveSurface: Boolean,
    interactionEnabled: Boolean,
    voiceInteractionEnabled: Boolean,
    voiceMutationEnabled: Boolean,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
    statusMessage: String?,
    onManagePhoto: (String) -> Unit,
    onDeletePhoto: (String, String) -> Unit,
    onRetryPhotoUpload: (String) -> Unit,
    onRetryFailedPhotoUploads: () -> Unit,
    onStartRecording: () -> Boolean,
    onStopRecording: () -> Unit,
    onConfirmVoiceDraft: () -> Unit,
    onDiscardVoiceDraft: () -> Unit,
    onToggleVoicePlayback: (String, String?, String?) -> Unit,
    playingVoiceKey: String?,
) {
    val layout = lifeScreenMomentLayoutFor(relationshipBound)
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        val density = LocalDensity.current
        // Width is clamped at zero before it is handed over; height is passed as measured, without
        // a clamp here.
        val viewport = lifeScreenMomentViewport(
            widthPx = with(density) { maxWidth.toPx() }.coerceAtLeast(0f),
            heightPx = with(density) { maxHeight.toPx() },
        )
        val scaleX = viewport.scaleX
        val scaleY = viewport.scaleY
        val visualScale = viewport.visualScale
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            if (renderBackground) {
                Image(
                    painter = painterResource(lifeScreenMomentBackgroundResource(relationshipBound)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }

            // Prompt anchors are matched to state.prompts by index. An anchor with no prompt at
            // that index is skipped, and prompts beyond the last anchor get no text.
            layout.promptAnchors.forEachIndexed { index, anchor ->
                val prompt = state.prompts.getOrNull(index) ?: return@forEachIndexed
                LifeScreenMomentPromptText(
                    text = prompt.question,
                    modifier = Modifier
                        .momentArtboardRect(anchor.textRect, scaleX, scaleY, density)
                        .semantics(mergeDescendants = false) { stateDescription = "第${index + 1}题：${prompt.question}" },
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = ListenBondTypeScale.font10,
                        fontWeight = FontWeight.Medium,
                        lineHeight = ListenBondTypeScale.font13,
                    ),
                )
            }

            // A photo anchor's position is its prompt index, and a missing prompt skips that slot.
            // Partner slots get no-op callbacks and are never editable, so only own slots can add,
            // delete or retry. The avatar URL is chosen by the anchor's owner.
            layout.visiblePhotoAnchors(relationshipBound).forEach { anchor ->
                val prompt = state.prompts.getOrNull(anchor.position) ?: return@forEach
                LifeScreenMomentPhotoSlot(
                    anchor = anchor,
                    prompt = prompt,
                    slot = if (anchor.owner == LifeScreenMomentOwner.SELF) prompt.self else prompt.partner,
                    targetDate = state.capsuleDate,
                    imageConfig = remoteImageConfig,
                    isActiveSurface = isActiveSurface,
                    enabled = interactionEnabled,
                    editable = anchor.owner == LifeScreenMomentOwner.SELF && state.editable && !historicalReadOnly,
                    avatarUrl = if (anchor.owner == LifeScreenMomentOwner.SELF) currentAvatarUrl else counterpartyAvatarUrl,
                    onManagePhoto = if (anchor.owner == LifeScreenMomentOwner.SELF) onManagePhoto else { _ -> },
                    onDeletePhoto = if (anchor.owner == LifeScreenMomentOwner.SELF) onDeletePhoto else { _, _ -> },
                    onRetryPhotoUpload = if (anchor.owner == LifeScreenMomentOwner.SELF) onRetryPhotoUpload else { _ -> },
                    avatarSize = 28.dp.scaledMomentDp(visualScale, density),
                    visualScale = visualScale,
                    scaleX = scaleX,
                    scaleY = scaleY,
                    density = density,
                    modifier = Modifier.momentArtboardRect(anchor.rect, scaleX, scaleY, density),
                )
            }

            // The voice area gets separate flags: enabled ignores historical mode, while
            // mutationEnabled, editable and readOnly all follow it.
            LifeScreenMomentVoiceArea(
                state = state.voice,
                relationshipBound = relationshipBound,
                isActiveSurface = isActiveSurface,
                enabled = voiceInteractionEnabled,
                mutationEnabled = voiceMutationEnabled,
                editable = state.editable && !historicalReadOnly,
                readOnly = historicalReadOnly,
                currentAvatarUrl = currentAvatarUrl,
                counterpartyAvatarUrl = counterpartyAvatarUrl,
                playingVoiceKey = playingVoiceKey,
                onStartRecording = onStartRecording,
                onStopRecording = onStopRecording,
                onConfirmVoiceDraft = onConfirmVoiceDraft,
                onDiscardVoiceDraft = onDiscardVoiceDraft,
                onToggleVoicePlayback = onToggleVoicePlayback,
                modifier = Modifier.momentArtboardRect(layout.voiceRect, scaleX, scaleY, density),
            )

            // The banner rect is in artboard pixels. Without upload failures it spans x 92 to 846.
            // With failures it narrows to 650 wide and ends at 742, which leaves 756 to 846 for
            // the retry button (left 756, width 90).
            statusMessage?.let { message ->
                val rect = LifeScreenMomentRect(
                    leftPx = 92f,
                    topPx = 126f,
                    widthPx = if (state.localPhotoUploadFailureCount > 0) 650f else 754f,
                    heightPx = 52f,
                )
                // Sets only the offset and width, so the height can grow past the scaled 52px when
                // the message wraps; heightIn keeps it at least that tall. Text uses the error
                // colour only when the message came from errorMessage.
                Surface(
                    modifier = Modifier
                        .momentArtboardWidth(rect, scaleX, scaleY, density)
                        .heightIn(min = with(density) { (rect.heightPx * scaleY).toDp() }),
                    shape = ListenBondShapes.corner12,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
                    contentColor = if (state.errorMessage.isNullOrBlank()) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                ) {
                    Text(text = message)
                }
            }
            // Bulk retry is hidden in historical mode and clickable only when interaction is
            // enabled and the state is editable. LifeScreenMomentIconButton grows its 90x52 rect
            // to a touch area of at least 48dp.
            if (state.localPhotoUploadFailureCount > 0 && !historicalReadOnly) {
                LifeScreenMomentIconButton(
                    icon = Icons.Rounded.Refresh,
                    contentDescription = "重试上传照片",
                    enabled = interactionEnabled && state.editable,
                    onClick = onRetryFailedPhotoUploads,
                    rect = LifeScreenMomentRect(756f, 126f, 90f, 52f),
                    scaleX = scaleX,
                    scaleY = scaleY,
                    visualScale = visualScale,
                    density = density,
                    contentColor = MaterialTheme.colorScheme.error,
                    iconSize = 20.dp,
                )
            }
        }
    }
}

/**
 * Renders one photo slot: the image or a placeholder, the owner's avatar at top left, a delete
 * button after a long press, and a retry button for a local upload task. Every capability requires
 * the SELF owner plus editable and enabled. Add needs a slot that is not uploaded. Delete needs an
 * uploaded slot with a photo id. Retry needs a local upload task that is not already retrying.
 * Delete only reports to onDeletePhoto, which in this file opens the surface's confirmation
 * dialog.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun LifeScreenMomentPhotoSlot(
    anchor: LifeScreenMomentPhotoAnchor,
    prompt: LifeScreenPromptUiState,
    slot: LifeScreenPhotoSlotUiState,
    targetDate: String?,
    imageConfig: LifeScreenRemoteImageConfig,
    isActiveSurface: Boolean,
    enabled: Boolean,
    editable: Boolean,
    avatarUrl: String?,
    onManagePhoto: (String) -> Unit,
    onDeletePhoto: (String, String) -> Unit,
    onRetryPhotoUpload: (String) -> Unit,
    avatarSize: Dp,
    visualScale: Float,
    scaleX: Float,
    scaleY: Float,
    density: androidx.compose.ui.unit.Density,
    modifier: Modifier,
) {
    // Reloads when the preview bytes, signed URL, image config or active flag change. ByteArray
    // keys compare by reference, so a new array with the same content still reloads. An inactive
    // surface resets to the empty state and drops the bitmap. Local preview bytes win over the
    // remote URL, and loading is set before decoding so the spinner can show.
    val imageState = produceState(
        LifeScreenMomentImageState(),
        slot.localPreviewBytes,
        slot.signedUrl,
        imageConfig,
        isActiveSurface,
    ) {
        if (!isActiveSurface) {
            value = LifeScreenMomentImageState()
            return@produceState
        }
        val hasLocalPreview = slot.localPreviewBytes != null
        val hasRemoteUrl = !slot.signedUrl.isNullOrBlank()
        if (!hasLocalPreview && !hasRemoteUrl) {
            value = LifeScreenMomentImageState()
            return@produceState
        }
        value = LifeScreenMomentImageState(loading = true)
        val bitmap = when {
            slot.localPreviewBytes != null -> decodeImageBitmap(slot.localPreviewBytes)
            !slot.signedUrl.isNullOrBlank() -> loadRemoteImageBitmap(slot.signedUrl, imageConfig)
            else -> null
        }
        // A null result from either loader ends in a non-loading state without a bitmap. An
        // uploaded slot then shows the uploaded text instead of an image.
        value = LifeScreenMomentImageState(bitmap = bitmap)
    }.value
    // The long-press selection is keyed on prompt type, photo id and target date, so it resets to
    // false when any of them changes, for example when the photo is replaced or the day moves.
    var selected by rememberSaveable(prompt.type, slot.photoId, targetDate) {
        mutableStateOf(false)
    }
    val canAdd = anchor.owner == LifeScreenMomentOwner.SELF && editable && enabled && !slot.uploaded
    val canDelete = anchor.owner == LifeScreenMomentOwner.SELF && editable && enabled && slot.uploaded && slot.photoId != null
    val canRetry = anchor.owner == LifeScreenMomentOwner.SELF && editable && enabled &&
        slot.localUploadTaskId != null && !slot.localUploadRetrying
    // Only add and delete make the slot clickable. Retry is reached only through its own button.
    val canManage = canAdd || canDelete
    val ownerLabel = if (anchor.owner == LifeScreenMomentOwner.SELF) "我方" else "对方"
    // The first matching case wins. Partner slots are always view-only, whatever their upload
    // state. An own uploaded slot that cannot be deleted gets the uploaded-but-locked text, and
    // everything else falls through to the generic unavailable text.
    val slotState = when {
        anchor.owner == LifeScreenMomentOwner.PARTNER -> "仅可查看"
        canAdd -> "点击添加照片"
        canDelete -> "已上传，长按显示删除操作"
        slot.uploaded -> "已上传，当前日期不可修改"
        else -> "当前不可操作"
    }
    val contentDescription = "第${anchor.position + 1}题：${prompt.question}，${ownerLabel}图片槽，$slotState"
    Box(
        modifier = modifier
            .then(
                if (canManage) {
                    // A tap always calls onManagePhoto with the prompt type, even when a photo is
                    // uploaded. A long press exists only when delete is possible, and it just
                    // reveals the delete button.
                    Modifier.combinedClickable(
                        enabled = true,
                        onClickLabel = (if (canAdd) "添加" else "管理") + "${prompt.shortLabel}照片",
                        onLongClickLabel = if (canDelete) "显示删除${prompt.shortLabel}照片" else null,
                        onLongClick = if (canDelete) {
                            { selected = true }
                        } else {
                            null
                        },
                        onClick = { onManagePhoto(prompt.type) },
                    )
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = true) {
                // Merging makes the slot a single accessibility node carrying the composed
                // description; it gets the Button role only when it responds to taps.
                this.contentDescription = contentDescription
                if (canManage) role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.Center,
        ) {
            // Only uploaded slots draw the bitmap. A local preview on a slot that is not yet
            // uploaded is loaded but not shown, so the slot shows the add icon or stays empty.
            if (slot.uploaded && imageState.bitmap != null) {
                Image(
                    bitmap = imageState.bitmap,
                    contentDescription = "${slot.ownerLabel}的${prompt.shortLabel}照片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (slot.uploaded && imageState.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp.scaledMomentDp(visualScale, density)),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 2.dp,
                )
            } else if (slot.uploaded) {
                Text(
                    text = "图片已上传",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else if (canAdd) {
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = "添加照片",
                    modifier = Modifier.size(28.dp.scaledMomentDp(visualScale, density)),
                    tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
                )
            }
        }
        // Drawn after the image box, so the avatar sits over the slot's top-left corner.
        LifeScreenMomentAvatar(
            avatarUrl = avatarUrl,
            contentDescription = if (anchor.owner == LifeScreenMomentOwner.SELF) "我的头像" else "对方头像",
            avatarSize = avatarSize,
            modifier = Modifier.align(Alignment.TopStart),
        )
        // Needs canDelete as well as selected, so the button disappears once the slot stops being
        // deletable, even while selected is still true. It sits in the top-right 48x48
        // artboard-pixel corner of the anchor rect.
        if (selected && canDelete) {
            LifeScreenMomentIconButton(
                icon = Icons.Rounded.Close,
                contentDescription = "删除当前位置图片",
                enabled = true,
                onClick = { slot.photoId?.let { onDeletePhoto(prompt.type, it) } },
                rect = LifeScreenMomentRect(
                    leftPx = anchor.rect.widthPx - 48f,
                    topPx = 0f,
                    widthPx = 48f,
                    heightPx = 48f,
                ),
                scaleX = scaleX,
                scaleY = scaleY,
                visualScale = visualScale,
                density = density,
                containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.88f),
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                iconSize = 18.dp,
            )
        }
        // Shown whenever a local upload task id exists, but enabled only by canRetry. It sits in
        // the bottom-right 48x48 corner: an anchor of 300x400 gives left 252 and top 352.
        slot.localUploadTaskId?.let { uploadTaskId ->
            LifeScreenMomentIconButton(
                icon = Icons.Rounded.Refresh,
                contentDescription = "重试上传当前位置图片",
                enabled = canRetry,
                onClick = { onRetryPhotoUpload(uploadTaskId) },
                rect = LifeScreenMomentRect(
                    leftPx = anchor.rect.widthPx - 48f,
                    topPx = anchor.rect.heightPx - 48f,
                    widthPx = 48f,
                    heightPx = 48f,
                ),
                scaleX = scaleX,
                scaleY = scaleY,
                visualScale = visualScale,
                density = density,
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.88f),
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                iconSize = 18.dp,
            )
        }
    }
}

/**
 * Circular avatar. While LocalMobileSurfaceActive is false it passes a null URL to
 * rememberNetworkAvatarImage. Whenever no image is available it draws a person icon inset by 20%
 * of the size, with a floor of 1dp; for example, 28dp gives 5.6dp of padding.
 */
@Composable
internal fun LifeScreenMomentAvatar(
    avatarUrl: String?,
    contentDescription: String,
    avatarSize: Dp = 28.dp,
    modifier: Modifier = Modifier,
) {
    val mobileSurfaceActive = LocalMobileSurfaceActive.current
    val image = rememberNetworkAvatarImage(
        avatarUrl = if (mobileSurfaceActive) normalizeAvatarUrl(avatarUrl) else null,
        maxDimensionPx = 256,
    ).value
    Surface(
        modifier = modifier
            .size(avatarSize)
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            },
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
        border = BorderStroke(
            width = ListenBondStroke.hairline,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
        ),
    ) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = contentDescription,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.Person,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        maxOf(
                            1.dp,
                            avatarSize * 0.2f,
                        ),
                    ),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws a button whose visible surface is the scaled rect but whose clickable box is at least 48dp
 * per side and centred on that rect. The icon scales with visualScale. A disabled button still
 * renders and keeps its description and role, and a null contentColor falls back to onSurface.
 */
@Composable
private fun LifeScreenMomentIconButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
    rect: LifeScreenMomentRect,
    scaleX: Float,
    scaleY: Float,
    visualScale: Float,
    density: androidx.compose.ui.unit.Density,
    containerColor: Color = ListenBondTransparent,
    contentColor: Color? = null,
    iconSize: Dp = 19.dp,
) {
    val visualWidth = with(density) { (rect.widthPx * scaleX).toDp() }
    val visualHeight = with(density) { (rect.heightPx * scaleY).toDp() }
    val visualIconSize = iconSize.scaledMomentDp(visualScale, density)
    val resolvedContentColor = contentColor ?: MaterialTheme.colorScheme.onSurface
    Box(
        modifier = Modifier
            .momentInteractiveHitRect(rect, scaleX, scaleY, density)
            .clickable(
                enabled = enabled,
                onClickLabel = contentDescription,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.size(
                width = visualWidth,
                height = visualHeight,
            ),
            shape = MaterialTheme.shapes.extraLarge,
            color = containerColor,
            contentColor = resolvedContentColor,
            tonalElevation = ListenBondElevation.none,
            shadowElevation = 0.dp,
            border = null,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(visualIconSize),
                )
            }
        }
    }
}

/**
 * Scales a dp value by visualScale by way of pixels. For example, 28dp at density 2 is 56px; times
 * 0.5 that is 28px, which converts back to 14dp.
 */
private fun Dp.scaledMomentDp(visualScale: Float, density: androidx.compose.ui.unit.Density): Dp {
    return with(density) { (toPx() * visualScale).toDp() }
}

/**
 * Maps an artboard-pixel rect to screen pixels, with left and width scaled by scaleX and top and
 * height by scaleY. For example, rect (100, 50, 200x100) at scale 0.5 becomes (50, 25, 100x50) px.
 */
private fun Modifier.momentArtboardRect(
    rect: LifeScreenMomentRect,
    scaleX: Float,
    scaleY: Float,
    density: androidx.compose.ui.unit.Density,
): Modifier = absolutePositionedRect(
    left = rect.leftPx * scaleX,
    top = rect.topPx * scaleY,
    width = rect.widthPx * scaleX,
    height = rect.heightPx * scaleY,
    density = density,
)

/**
 * Applies the scaled offset and width only and leaves the height to the content; the banner relies
 * on this so that wrapped text can grow downward.
 */
private fun Modifier.momentArtboardWidth(
    rect: LifeScreenMomentRect,
    scaleX: Float,
    scaleY: Float,
    density: androidx.compose.ui.unit.Density,
): Modifier = with(density) {
    offset(
        x = (rect.leftPx * scaleX).toDp(),
        y = (rect.topPx * scaleY).toDp(),
    ).width((rect.widthPx * scaleX).toDp())
}

// Grows the touch target to at least 48dp per side, centred on the scaled rect.
private fun Modifier.momentInteractiveHitRect(
    rect: LifeScreenMomentRect,
    scaleX: Float,
    scaleY: Float,
    density: androidx.compose.ui.unit.Density,
): Modifier {
    val visualWidth = rect.widthPx * scaleX
    val visualHeight = rect.heightPx * scaleY
    val minimumTouchPx = with(density) { 48.dp.toPx() }
    // Example: a visual size of 30x20px at density 2 has a 96px minimum, so the hit box is 96x96.
    // Its left edge moves back by 33px and its top by 38px to stay centred. Rects already above
    // 48dp are unchanged.
    val hitWidth = max(visualWidth, minimumTouchPx)
    val hitHeight = max(visualHeight, minimumTouchPx)
    return absolutePositionedRect(
        left = rect.leftPx * scaleX - (hitWidth - visualWidth) / 2f,
        top = rect.topPx * scaleY - (hitHeight - visualHeight) / 2f,
        width = hitWidth,
        height = hitHeight,
        density = density,
    )
}

/**
 * Converts pixel floats to dp at the given density and applies the offset before the size.
 * Positions count from the parent's origin, so callers sit in the artboard's TopStart Box.
 */
private fun Modifier.absolutePositionedRect(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    density: androidx.compose.ui.unit.Density,
): Modifier = with(density) {
    offset(
        x = left.toDp(),
        y = top.toDp(),
    ).size(
        width = width.toDp(),
        height = height.toDp(),
    )
}
