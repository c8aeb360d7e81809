/*
 * Holds fixed coordinates for a life screen "moment" page, drawn on a 941×1672 artboard: three
 * prompt tapes, photo slots per row, and one voice area. The paired layout has a self and a
 * partner photo column. The single layout reuses the artboard and voice area but has wider prompts
 * and no partner column. `lifeScreenMomentLayoutFor` and `visiblePhotoAnchors` pick between them
 * by `relationshipBound`. The remaining functions turn a screen size into scale factors and
 * voice-row widths, pick the voice mode and calendar date tone and color, and decide whether a
 * photo delete may be confirmed.
 */
package com.pelvania.mobile.records

import androidx.compose.ui.graphics.Color

/**
 * All anchor rects below are in this artboard pixel space; `lifeScreenMomentViewport` divides real
 * sizes by these two constants to get scale factors.
 */
internal const val LIFE_SCREEN_MOMENT_ARTBOARD_WIDTH_PX = 941

internal const val LIFE_SCREEN_MOMENT_ARTBOARD_HEIGHT_PX = 1672

/**
 * The artboard rect spans exactly the base size. Each row index lines up across the lists: prompt
 * i, self photo at position i and partner photo at position i sit on the same band. In each prompt
 * anchor the text rect is inset inside its tape rect, e.g. (66, 274) to (82, 284) in the first
 * row.
 */
internal val lifeScreenMomentLayout = LifeScreenMomentLayoutSpec(
    baseWidthPx = LIFE_SCREEN_MOMENT_ARTBOARD_WIDTH_PX,
    baseHeightPx = LIFE_SCREEN_MOMENT_ARTBOARD_HEIGHT_PX,
    artboard = LifeScreenMomentRect(0f, 0f, 941f, 1672f),
    promptAnchors = listOf(
        LifeScreenMomentPromptAnchor(
            tapeRect = LifeScreenMomentRect(66f, 274f, 258f, 69f),
            textRect = LifeScreenMomentRect(82f, 284f, 226f, 47f),
        ),
        LifeScreenMomentPromptAnchor(
            tapeRect = LifeScreenMomentRect(59f, 650f, 263f, 89f),
            textRect = LifeScreenMomentRect(76f, 665f, 229f, 58f),
        ),
        LifeScreenMomentPromptAnchor(
            tapeRect = LifeScreenMomentRect(56f, 997f, 278f, 80f),
            textRect = LifeScreenMomentRect(73f, 1009f, 245f, 55f),
        ),
    ),
    selfPhotoAnchors = listOf(
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.SELF,
            position = 0,
            rect = LifeScreenMomentRect(349f, 235f, 247f, 282f),
        ),
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.SELF,
            position = 1,
            rect = LifeScreenMomentRect(350f, 622f, 247f, 278f),
        ),
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.SELF,
            position = 2,
            rect = LifeScreenMomentRect(361f, 974f, 244f, 237f),
        ),
    ),
    partnerPhotoAnchors = listOf(
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.PARTNER,
            position = 0,
            rect = LifeScreenMomentRect(632f, 235f, 247f, 282f),
        ),
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.PARTNER,
            position = 1,
            rect = LifeScreenMomentRect(635f, 622f, 247f, 278f),
        ),
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.PARTNER,
            position = 2,
            rect = LifeScreenMomentRect(636f, 974f, 247f, 237f),
        ),
    ),
    voiceRect = LifeScreenMomentRect(96f, 1355f, 748f, 245f),
)

/**
 * `copy` keeps the base size, artboard and `voiceRect`, so voice metrics computed from the paired
 * layout's voice width also hold here.
 */
internal val lifeScreenMomentSingleLayout = lifeScreenMomentLayout.copy(
    // Unpaired layout: own prompts and photos only, no partner photos.
    promptAnchors = listOf(
        LifeScreenMomentPromptAnchor(
            tapeRect = LifeScreenMomentRect(76f, 267f, 282f, 109f),
            textRect = LifeScreenMomentRect(95f, 284f, 245f, 76f),
        ),
        LifeScreenMomentPromptAnchor(
            tapeRect = LifeScreenMomentRect(66f, 650f, 333f, 114f),
            textRect = LifeScreenMomentRect(84f, 670f, 298f, 76f),
        ),
        LifeScreenMomentPromptAnchor(
            tapeRect = LifeScreenMomentRect(57f, 977f, 326f, 116f),
            textRect = LifeScreenMomentRect(75f, 997f, 290f, 78f),
        ),
    ),
    selfPhotoAnchors = listOf(
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.SELF,
            position = 0,
            rect = LifeScreenMomentRect(417f, 238f, 235f, 265f),
        ),
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.SELF,
            position = 1,
            rect = LifeScreenMomentRect(424f, 620f, 245f, 256f),
        ),
        LifeScreenMomentPhotoAnchor(
            owner = LifeScreenMomentOwner.SELF,
            position = 2,
            rect = LifeScreenMomentRect(425f, 969f, 243f, 238f),
        ),
    ),
    partnerPhotoAnchors = emptyList(),
)

/**
 * Paired gives self anchors followed by partner anchors, six for the paired layout; otherwise only
 * the three self anchors.
 */
internal fun LifeScreenMomentLayoutSpec.visiblePhotoAnchors(relationshipBound: Boolean): List<LifeScreenMomentPhotoAnchor> =
    if (relationshipBound) allPhotoAnchors else selfPhotoAnchors

internal fun lifeScreenMomentLayoutFor(relationshipBound: Boolean): LifeScreenMomentLayoutSpec =
    if (relationshipBound) lifeScreenMomentLayout else lifeScreenMomentSingleLayout

/**
 * Order sets priority: a draft wins over an upload, and an upload over an active recording. For
 * example, recording = true with hasDraft = true gives DRAFT.
 */
internal fun lifeScreenMomentOwnVoiceMode(
    recording: Boolean,
    hasDraft: Boolean,
    uploaded: Boolean,
): LifeScreenMomentOwnVoiceMode = when {
    hasDraft -> LifeScreenMomentOwnVoiceMode.DRAFT
    uploaded -> LifeScreenMomentOwnVoiceMode.UPLOADED
    recording -> LifeScreenMomentOwnVoiceMode.RECORDING
    else -> LifeScreenMomentOwnVoiceMode.RECORD
}

internal fun lifeScreenMomentVoiceResponsiveMetrics(
    screenWidthDp: Float,
    relationshipBound: Boolean,
    partnerVoiceUploaded: Boolean,
): LifeScreenMomentVoiceResponsiveMetrics {
    // Scales the 748 px voice width by the screen-to-artboard ratio, e.g. 360 dp × 748 / 941 ≈
    // 286.2 dp.
    val voiceAreaWidth = (
        screenWidthDp * lifeScreenMomentLayout.voiceRect.widthPx /
            LIFE_SCREEN_MOMENT_ARTBOARD_WIDTH_PX
        ).coerceAtLeast(0f)
    return lifeScreenMomentVoiceResponsiveMetricsForArea(
        voiceAreaWidthDp = voiceAreaWidth,
        relationshipBound = relationshipBound,
        partnerVoiceUploaded = partnerVoiceUploaded,
    )
}

internal fun lifeScreenMomentVoiceResponsiveMetricsForArea(
    voiceAreaWidthDp: Float,
    relationshipBound: Boolean,
    partnerVoiceUploaded: Boolean,
): LifeScreenMomentVoiceResponsiveMetrics {
    val miniButton = 40f
    // Tighter gap on narrow voice areas.
    val gap = if (voiceAreaWidthDp < 280f) 4f else 6f
    // Paired rows hold two 40 dp buttons and three gaps; single rows hold one button and one gap.
    val spacingCount = if (relationshipBound) 3 else 1
    val controls = if (relationshipBound) miniButton * 2f else miniButton
    val contentWidth = controls + gap * spacingCount
    // Only when paired and the partner has uploaded: space left after the buttons, gaps and two 52
    // dp actions, clamped to 52..80. At 286.2 dp: 286.2 − 98 − 104 − 0.5 = 83.7, clamped to 80. At
    // 250 dp the gap is 4, so 250 − 92 − 104.5 = 53.5.
    val ownPlayWidth = if (relationshipBound && partnerVoiceUploaded) {
        (
            voiceAreaWidthDp - contentWidth - 2f * 52f - 0.5f
            ).coerceIn(52f, 80f)
    } else {
        0f
    }
    // Whatever width remains goes here, floored at 0 because the 52 dp minimum above can exceed
    // the space. At 286.2 dp paired with an upload: 286.2 − 80 − 18 − 80 = 108.2. At 286.2 dp
    // unpaired: 286.2 − 40 − 6 = 240.2.
    val trackWidth = (
        voiceAreaWidthDp -
            controls -
            gap * spacingCount -
            ownPlayWidth
        ).coerceAtLeast(0f)
    // The mini buttons are the avatars and the two 52 dp draft actions fill the own column's floor.
    return LifeScreenMomentVoiceResponsiveMetrics(
        voiceAreaWidthDp = voiceAreaWidthDp,
        relationshipBound = relationshipBound,
        avatarSizeDp = miniButton,
        horizontalSpacingDp = gap,
        partnerBubbleWidthDp = ownPlayWidth,
        ownColumnWidthDp = trackWidth,
        draftActionsWidthDp = 104f,
    )
}

internal fun lifeScreenMomentViewport(
    widthPx: Float,
    heightPx: Float,
): LifeScreenMomentViewport {
    // NaN or infinite width becomes 0, and negative width is clamped to 0.
    val width = widthPx.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    // Only a non-finite height falls back to the artboard aspect ratio, e.g. width 941 gives 1672.
    // A negative height is clamped to 0 instead.
    val height = heightPx.takeIf { it.isFinite() }?.coerceAtLeast(0f)
        ?: (width * LIFE_SCREEN_MOMENT_ARTBOARD_HEIGHT_PX / LIFE_SCREEN_MOMENT_ARTBOARD_WIDTH_PX)
    val scaleX = width / LIFE_SCREEN_MOMENT_ARTBOARD_WIDTH_PX.toFloat()
    val scaleY = height / LIFE_SCREEN_MOMENT_ARTBOARD_HEIGHT_PX.toFloat()
    // `visualScale` takes the smaller axis scale, so art sized with it fits both ways. For
    // 1080×1920: scaleX ≈ 1.1477 and scaleY ≈ 1.1483, so 1.1477 is used.
    return LifeScreenMomentViewport(
        widthPx = width,
        heightPx = height,
        scaleX = scaleX,
        scaleY = scaleY,
        visualScale = minOf(scaleX, scaleY),
    )
}

/**
 * Selection overrides content, so a selected date reports SELECTED even when it has content.
 */
internal fun lifeScreenCalendarDateTone(hasContent: Boolean, selected: Boolean): LifeScreenCalendarDateTone =
    when {
        selected -> LifeScreenCalendarDateTone.SELECTED
        hasContent -> LifeScreenCalendarDateTone.CONTENT
        else -> LifeScreenCalendarDateTone.EMPTY
    }

internal fun lifeScreenMomentCanConfirmPhotoDeletion(
    state: LifeScreenUiState,
    promptType: String,
    photoId: String,
): Boolean {
    val normalizedPromptType = promptType.trim()
    val normalizedPhotoId = photoId.trim()
    // Both IDs are trimmed first, so blank or whitespace-only input is refused before any state is
    // checked.
    if (normalizedPromptType.isEmpty() || normalizedPhotoId.isEmpty()) return false
    if (!state.editable || state.isInteractionBlocked) return false
    // Only the user's own uploaded photo qualifies. A prompt whose self `photoId` is null never
    // matches, since a null ID cannot equal a non-empty string.
    return state.prompts.any {
        it.type.trim() == normalizedPromptType &&
            it.self.uploaded &&
            it.self.photoId?.trim() == normalizedPhotoId
    }
}

internal fun lifeScreenCalendarDateColor(
    dateTone: LifeScreenCalendarDateTone,
    hasContent: Boolean,
    themeColor: Color,
    emptyColor: Color,
): Color = when (dateTone) {
    LifeScreenCalendarDateTone.CONTENT -> themeColor
    // A SELECTED tone loses the content flag, so `hasContent` is passed separately to keep the
    // theme color on selected dates that have content.
    LifeScreenCalendarDateTone.SELECTED -> if (hasContent) themeColor else emptyColor
    LifeScreenCalendarDateTone.EMPTY -> emptyColor
}

/**
 * Own voice bubbles put the tail on the left; the partner's put it on the right.
 */
internal fun lifeScreenMomentVoiceTailOnRight(own: Boolean): Boolean = !own
