/*
 * Renders one co-shoot slot as a rounded media tile: it resolves a video source for the slot on
 * the IO dispatcher, then shows a looping video, a still poster or a "preparing" label, with time,
 * owner and caption layers drawn over it. Resolution is keyed on coShootPlaybackSourceRevision
 * plus the playback and active-surface flags, so a change to any of them drops the old source and
 * resolves again. The caption strip becomes a button only when the caller passes onEditCaption and
 * coShootCaptionIsEditable allows it. Accessibility text is built from the same slot fields as the
 * visuals.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.listenBondMediaBaseSurface
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.lifecapsule.LifeCapsuleResolvedVideoSource
import com.pelvania.mobile.lifecapsule.LoopingVideoPreview
import com.pelvania.mobile.lifecapsule.resolvePlayableClipVideoSourceForPlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Identifies the playable source of a slot; any change restarts source resolution.
fun coShootPlaybackSourceRevision(slot: CoShootSlotState): String =
    listOf(
        slot.key.stableId,
        slot.status.name,
        slot.localUri.orEmpty(),
        slot.remoteMediaKey.orEmpty(),
        slot.remoteClipId.orEmpty(),
    ).joinToString("\u0000")

/**
 * isActiveSurface gates all source resolution and the "preparing" label, playbackEnabled picks a
 * looping video over a poster, and overlay is drawn last, above every other layer.
 */
@Composable
fun CoShootVideoSlot(
    slot: CoShootSlotState,
    participantMode: CoShootParticipantMode,
    isActiveSurface: Boolean,
    playbackEnabled: Boolean = true,
    scope: CoShootScope? = null,
    onEditCaption: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    overlay: (@Composable BoxScope.() -> Unit)? = null
) {
    val context = LocalContext.current
    val mobileActive = LocalMobileSurfaceActive.current
    // The keys list the slot fields that feed the clip conversion, so the clip is rebuilt only
    // when one of them changes.
    val legacyClip = remember(
        slot.key, slot.hasRenderableContent, slot.localUri, slot.remoteMediaKey, slot.remoteClipId,
        slot.signedUrl, slot.remoteOwnerAccountId
    ) { slot.toLegacyLifeCapsuleClip() }
    val sourceRevision = remember(
        slot.key, slot.status, slot.localUri, slot.remoteMediaKey, slot.remoteClipId
    ) { coShootPlaybackSourceRevision(slot) }
    val cacheScope = remember(scope) { scope?.toLifeCapsuleCacheScopeOrNull() }
    // The holder shares the effect's keys except cacheScope, so a new revision gets a fresh null
    // holder in the same composition and never shows the previous slot's source, even for the
    // frame before the effect runs.
    val resolvedState = remember(sourceRevision, playbackEnabled, isActiveSurface) {
        mutableStateOf<LifeCapsuleResolvedVideoSource?>(null)
    }
    LaunchedEffect(sourceRevision, playbackEnabled, isActiveSurface, cacheScope) {
        // Clearing first means a restart shows "preparing" instead of the old source while the new
        // resolution runs.
        resolvedState.value = null
        // An inactive surface or a slot without content stays at null, which renders an empty tile
        // rather than the preparing label.
        if (!isActiveSurface || !slot.hasRenderableContent) return@LaunchedEffect
        // If a key changes mid-resolution, the effect is cancelled and this assignment never
        // lands, so a late result cannot overwrite the newer revision.
        resolvedState.value = withContext(Dispatchers.IO) {
            // With playback off only a poster source is resolved; otherwise the playback resolver
            // is asked for a source under the slot's cache scope, which is null when there is no
            // scope.
            if (!playbackEnabled) {
                resolveCoShootPosterVideoSource(context, legacyClip)
            } else {
                resolvePlayableClipVideoSourceForPlayback(
                    context,
                    legacyClip,
                    expectedScope = cacheScope,
                )
            }
        }
    }

    // The same owner label feeds both the accessibility description and the couple-mode badge.
    val ownerLabel = if (slot.key.owner == CoShootOwner.SELF) "我" else "对方"
    // A caption that is blank after trimming is left out of the description entirely.
    val captionForA11y = slot.caption.trim().takeIf { it.isNotEmpty() }
    val contentDescription = buildString {
        append(ownerLabel)
        append("，")
        // The hour is zero-padded to two digits, so hour 7 reads as "07:00" after the date.
        append("${slot.key.date} ${"%02d:00".format(slot.key.hour)}")
        append("，")
        append(
            when (slot.status) {
                CoShootSlotStatus.PENDING -> "等待上传"
                CoShootSlotStatus.UPLOADING -> "正在上传"
                // A failed slot's wording depends on retryAllowed, so screen readers can tell a
                // retryable failure from one needing the video checked.
                CoShootSlotStatus.FAILED -> if (slot.retryAllowed) "上传失败，可重试" else "上传失败，请检查视频"
                CoShootSlotStatus.CONFIRMED -> "已上传"
                else -> "空槽"
            },
        )
        if (captionForA11y != null) append("，字幕：").append(captionForA11y)
    }
    val resolved = resolvedState.value
    // Preparing means there is content to show on an active surface but no source has arrived yet.
    val isPreparing = slot.hasRenderableContent && resolved == null && isActiveSurface
    // Branch order matters: missing content wins over everything, and a resolved source with
    // playback off reports a static preview.
    val playbackStateDescription = when {
        !slot.hasRenderableContent -> "无可播放内容"
        resolved != null && playbackEnabled -> "正在播放"
        resolved != null -> "静态预览"
        isPreparing -> "正在准备"
        else -> "未播放"
    }
    // All three conditions must hold; a callback alone does not make the caption editable.
    val canEditCaption = isActiveSurface && onEditCaption != null && coShootCaptionIsEditable(slot.key, slot, scope)
    val captionText = coShootCaptionLines(slot.caption).joinToString("\n")
    val captionEditLabel = if (captionText.isBlank()) "添加字幕" else "编辑字幕"
    // Blank captions use the add label; otherwise the caption text itself becomes the button's
    // description.
    val captionEditValue = if (captionText.isBlank()) "添加字幕" else "字幕：$captionText"
    Box(
        modifier
            .clip(ListenBondShapes.corner14)
            .background(listenBondMediaBaseSurface())
            .semantics(mergeDescendants = false) {
                // mergeDescendants is false, so child nodes such as the caption button stay
                // separately focusable.
                this.contentDescription = contentDescription
                stateDescription = playbackStateDescription
            },
        contentAlignment = Alignment.Center
    ) {
        if (resolved != null && playbackEnabled) {
            // The child sees an active surface only when both the enclosing mobile surface and
            // this slot are active.
            CompositionLocalProvider(
                LocalMobileSurfaceActive provides (mobileActive && isActiveSurface)
            ) {
                LoopingVideoPreview(
                    source = resolved,
                    useCenterCrop = coShootPlaybackUsesCenterCrop(participantMode),
                    modifier = Modifier.fillMaxSize()
                )
            }
        } else if (resolved != null) {
            // The poster takes the same crop mode as playback, so switching playbackEnabled keeps
            // the framing.
            CoShootVideoPoster(
                source = resolved,
                centerCrop = coShootPlaybackUsesCenterCrop(participantMode),
                modifier = Modifier.fillMaxSize()
            )
        } else if (slot.hasRenderableContent && isActiveSurface) {
            // This branch matches isPreparing; with no content or an inactive surface the tile
            // stays empty here.
            Text(
                "正在准备",
                color = listenBondOnMediaTextColor(0.88f),
                fontSize = ListenBondTypeScale.font11
            )
        }

        if (shouldShowCoShootTimeCaption(slot)) {
            CoShootTimeCaptionOverlay(
                hour = slot.key.hour,
                modifier = Modifier.fillMaxSize()
            )
        }

        // The owner badge appears only in couple mode; other modes show no owner.
        if (participantMode == CoShootParticipantMode.COUPLE) {
            Text(
                ownerLabel,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(ListenBondSpacing.md),
                color = listenBondOnMediaTextColor(0.88f),
                fontSize = ListenBondTypeScale.font11
            )
        }
        // The strip shows for content with a non-blank caption, or for editable content, where an
        // empty caption becomes an add prompt.
        if (slot.hasRenderableContent && (slot.caption.isNotBlank() || canEditCaption)) {
            // The scrim covers the bottom 42% of the tile so caption text stays legible over
            // video.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.42f)
                    .background(listenBondMediaBaseSurface().copy(alpha = 0.72f)),
            )
            // The button description is added only when editable, so a read-only caption keeps
            // plain text semantics.
            val captionInteractionModifier = if (canEditCaption) {
                Modifier.semantics(mergeDescendants = false) {
                    this.contentDescription = captionEditValue
                    role = Role.Button
                }
            } else {
                Modifier
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        horizontal = ListenBondSpacing.lg,
                        vertical = ListenBondSpacing.md,
                    )
                    .heightIn(min = 48.dp)
                    .then(
                        if (canEditCaption) {
                            // onEditCaption is non-null whenever canEditCaption is true, so the
                            // safe call only guards the lambda's capture.
                            Modifier.clickable(
                                role = Role.Button,
                                onClickLabel = captionEditLabel,
                                onClick = { onEditCaption?.invoke() },
                            )
                        } else {
                            Modifier
                        },
                    )
                    .then(captionInteractionModifier)
                    .padding(ListenBondSpacing.xs),
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .background(
                            listenBondMediaBaseSurface().copy(alpha = 0.48f),
                            ListenBondShapes.corner14,
                        )
                        .padding(
                            horizontal = ListenBondSpacing.lg,
                            vertical = ListenBondSpacing.sm,
                        ),
                ) {
                    // The placeholder is drawn dimmer than a real caption, and captions longer
                    // than two lines are ellipsized.
                    Text(
                        if (captionText.isBlank()) "添加字幕" else captionText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        color = listenBondOnMediaTextColor(
                            if (captionText.isBlank()) 0.78f else 0.96f,
                        ),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // The caller's overlay is invoked last, inside this Box's scope, so it can align itself
        // and sits above the caption strip.
        overlay?.invoke(this)
    }
}
