/*
 * Builds the outline and fill colour of chat message bubbles: a rounded body whose corners tighten
 * where a bubble joins its neighbours in a cluster, plus an optional curved tail at the bottom of
 * one side. bubbleShape turns a cluster position and a side flag into a corner profile and a tail
 * width. ChatBubbleShape then converts those Dp values to pixels for each layout, mirrors them for
 * right-to-left, clamps the radii and traces the path. bubbleBackgroundColor picks a fill from the
 * theme colours in a fixed order of precedence.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors

/**
 * Sizes are kept in Dp and turned into pixels only inside createOutline, using the density it is
 * given.
 */
private val ChatBubbleLargeCorner = 18.dp
private val ChatBubbleClusterCorner = 6.dp
private val ChatBubbleTailWidth = 6.dp
private val ChatBubbleTailHeight = 12.dp

/** Only the last (or a lone) bubble of a cluster carries the tail. */
internal fun bubbleTailWidthFor(position: ChatMessageClusterPosition): Dp = when (position) {
    // FIRST and MIDDLE fall through to 0.dp, which createOutline draws as a bubble with no tail
    // because it stays under the half-pixel threshold.
    ChatMessageClusterPosition.SINGLE, ChatMessageClusterPosition.LAST -> ChatBubbleTailWidth
    else -> 0.dp
}

/**
 * Corners on the tail side tighten where the bubble meets its cluster neighbour above (topSide)
 * or below (bottomSide).
 */
internal fun bubbleShape(tail: Boolean, position: ChatMessageClusterPosition): Shape {
    // For example, MIDDLE joins on both sides and gets 6.dp top and bottom, FIRST gets 18.dp top
    // and 6.dp bottom, and SINGLE keeps 18.dp on both.
    val joinsAbove = position == ChatMessageClusterPosition.MIDDLE || position == ChatMessageClusterPosition.LAST
    val joinsBelow = position == ChatMessageClusterPosition.FIRST || position == ChatMessageClusterPosition.MIDDLE
    val top = if (joinsAbove) ChatBubbleClusterCorner else ChatBubbleLargeCorner
    val bottom = if (joinsBelow) ChatBubbleClusterCorner else ChatBubbleLargeCorner
    val profile = if (tail) {
        ChatBubbleCornerProfile(ChatBubbleLargeCorner, top, bottom, ChatBubbleLargeCorner)
    } else {
        ChatBubbleCornerProfile(top, ChatBubbleLargeCorner, ChatBubbleLargeCorner, bottom)
    }
    // tailOnStart is the inverse of tail, so tail = true places the tail on the end side.
    return ChatBubbleShape(
        profile = profile,
        tailOnStart = !tail,
        tailWidth = bubbleTailWidthFor(position),
        tailHeight = ChatBubbleTailHeight,
    )
}

internal fun bubbleBackgroundColor(
    mine: Boolean,
    highlighted: Boolean,
    colors: ListenBondColors,
    isPelvaniaAgentMessage: Boolean = false,
): Color = when {
    // Highlight wins over ownership, and ownership wins over the agent flag, so a highlighted own
    // message uses accentSoft.
    highlighted -> colors.accentSoft
    mine -> colors.chatBubbleMine
    isPelvaniaAgentMessage -> colors.chatBubblePelvania
    else -> colors.bubbleOther
}

private data class ChatBubbleShape(
    val profile: ChatBubbleCornerProfile,
    val tailOnStart: Boolean,
    val tailWidth: Dp,
    val tailHeight: Dp,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // An empty or negative size returns an empty path instead of tracing a body with negative
        // width.
        if (size.width <= 0f || size.height <= 0f) {
            return Outline.Generic(Path())
        }
        val topStart = with(density) { profile.topStart.toPx() }
        val topEnd = with(density) { profile.topEnd.toPx() }
        val bottomEnd = with(density) { profile.bottomEnd.toPx() }
        val bottomStart = with(density) { profile.bottomStart.toPx() }
        // The tail is capped at a third of the width so the body keeps at least two thirds; for
        // example, a 12px tail on a 30px bubble shrinks to 10px.
        val tailWidth = with(density) { tailWidth.toPx() }
            .coerceAtMost(size.width / 3f)
        val tailHeight = with(density) { tailHeight.toPx() }
            .coerceAtMost(size.height)
        // Start means the left side in LTR and the right side in RTL, so from here tailAtStart
        // means the physical left side.
        val tailAtStart = if (layoutDirection == LayoutDirection.Ltr) {
            tailOnStart
        } else {
            !tailOnStart
        }
        val bodyStart = if (tailAtStart) tailWidth else 0f
        val bodyEnd = if (tailAtStart) size.width else size.width - tailWidth
        val bodyWidth = bodyEnd - bodyStart
        val bodyHeight = size.height
        // Logical start and end corners are swapped in RTL, so the radii below refer to the
        // physical left and right.
        val physicalTopStart = if (layoutDirection == LayoutDirection.Ltr) topStart else topEnd
        val physicalTopEnd = if (layoutDirection == LayoutDirection.Ltr) topEnd else topStart
        val physicalBottomEnd = if (layoutDirection == LayoutDirection.Ltr) bottomEnd else bottomStart
        val physicalBottomStart = if (layoutDirection == LayoutDirection.Ltr) bottomStart else bottomEnd
        // Each radius is capped at half the smaller of body width and height so opposite curves
        // never overlap; for example, a 100x30 body caps an 18px corner at 15px.
        val maxRadius = (bodyWidth.coerceAtLeast(0f) / 2f).coerceAtMost(size.height / 2f)
        val leftTopRadius = physicalTopStart.coerceIn(0f, maxRadius)
        val rightTopRadius = physicalTopEnd.coerceIn(0f, maxRadius)
        val rightBottomRadius = physicalBottomEnd.coerceIn(0f, maxRadius)
        val leftBottomRadius = physicalBottomStart.coerceIn(0f, maxRadius)
        // A tail narrower than half a pixel is drawn as a plain rounded body.
        val hasTail = tailWidth > 0.5f

        // The path runs clockwise from the top edge, and each corner is a quadratic curve whose
        // control point sits on the square corner.
        val path = Path().apply {
            moveTo(bodyStart + leftTopRadius, 0f)
            lineTo(bodyEnd - rightTopRadius, 0f)
            quadraticTo(bodyEnd, 0f, bodyEnd, rightTopRadius)
            if (!hasTail) {
                lineTo(bodyEnd, bodyHeight - rightBottomRadius)
                quadraticTo(bodyEnd, bodyHeight, bodyEnd - rightBottomRadius, bodyHeight)
                lineTo(bodyStart + leftBottomRadius, bodyHeight)
                quadraticTo(bodyStart, bodyHeight, bodyStart, bodyHeight - leftBottomRadius)
            } else if (tailAtStart) {
                // Tail sweeps out of the lower-left corner of the body.
                lineTo(bodyEnd, bodyHeight - rightBottomRadius)
                quadraticTo(bodyEnd, bodyHeight, bodyEnd - rightBottomRadius, bodyHeight)
                lineTo(bodyStart + leftBottomRadius, bodyHeight)
                // The left tail replaces the bottom-left corner: the bottom edge flares out to x =
                // 0 one pixel above the bottom, then curves back to the body edge tailHeight above
                // the bottom.
                quadraticTo(
                    tailWidth * 0.45f,
                    bodyHeight,
                    0f,
                    bodyHeight - 1f,
                )
                quadraticTo(
                    bodyStart,
                    bodyHeight - tailHeight * 0.35f,
                    bodyStart,
                    bodyHeight - tailHeight,
                )
            } else {
                // The right tail replaces the bottom-right corner: the right edge stops tailHeight
                // above the bottom, flares out to the full width, then sweeps back into the bottom
                // edge.
                lineTo(bodyEnd, bodyHeight - tailHeight)
                quadraticTo(
                    bodyEnd,
                    bodyHeight - tailHeight * 0.35f,
                    size.width,
                    bodyHeight - 1f,
                )
                quadraticTo(
                    size.width - tailWidth * 0.45f,
                    bodyHeight,
                    bodyEnd - rightBottomRadius,
                    bodyHeight,
                )
                lineTo(bodyStart + leftBottomRadius, bodyHeight)
                quadraticTo(bodyStart, bodyHeight, bodyStart, bodyHeight - leftBottomRadius)
            }
            // All three branches share this left edge and top-left corner, which close the path
            // back at its start.
            lineTo(bodyStart, leftTopRadius)
            quadraticTo(bodyStart, 0f, bodyStart + leftTopRadius, 0f)
            close()
        }
        return Outline.Generic(path)
    }
}
