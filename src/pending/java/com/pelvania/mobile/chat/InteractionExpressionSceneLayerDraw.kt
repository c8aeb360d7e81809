/*
 * Draw callback for the overlay of an active interaction scene. It picks a recipe by the scene's
 * type and paints tinted full-container washes, ovals, contact ripples or rays from animation
 * values fixed at construction. MISS, HUG, PAT, DISLIKE and ANGRY each have a branch, and any
 * other type draws nothing. Positions pass design-space numbers through layer2Dx and layer2Dy on
 * the container width and height. Sizes multiply design numbers by designScale, and every branch
 * except HUG scales its alphas by baseAlpha.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no mutable state. Each call draws only from the constructor values, so a new look needs a
 * new instance.
 */
private class InteractionExpressionSceneLayerDraw(
    private val scene: ActiveInteractionScene,
    private val softWashColor: Color,
    private val baseAlpha: Float,
    private val bloomPulse: Float,
    private val responseBoost: Float,
    private val highlightColor: Color,
    private val hugBlush: Float,
    private val sceneAccent: Color,
    private val glowColor: Color,
    private val patContact: Float,
    private val designScale: Float,
    private val value: Float,
    private val patPathXDesign: Float,
    private val patPathYDesign: Float,
    private val dislikeMood: Float,
    private val dislikeComfort: Float,
    private val containerWidthPx: Float,
    private val containerHeightPx: Float,
    private val minDimensionPx: Float,
    private val iconCenter: Offset,
    private val density: Density
) : (DrawScope) -> Unit {
    /**
     * Within each branch, later shapes paint over earlier ones, so the order of calls sets the
     * layering.
     */
    override fun invoke(drawScope: DrawScope) {
        when (scene.type) {
            PairChatInteractionType.MISS -> {
                // Wash alpha grows with responseBoost and pulses with bloomPulse. For example,
                // baseAlpha 1, bloomPulse 1 and responseBoost 0.5 give 0.16 + 0.02 = 0.18.
                val missWash = baseAlpha * bloomPulse * (0.16f + responseBoost * 0.04f)
                drawScope.drawRect(color = softWashColor.copy(alpha = missWash))
                drawScope.drawRect(color = highlightColor.copy(alpha = baseAlpha * 0.08f * bloomPulse))
            }

            PairChatInteractionType.HUG -> {
                // Alphas here scale by hugBlush alone, not baseAlpha. With hugBlush 1 and
                // bloomPulse 1, the soft washes reach 0.13 and 0.18, followed by two thin accent
                // layers.
                drawScope.drawRect(color = softWashColor.copy(alpha = 0.13f * hugBlush))
                drawScope.drawRect(color = softWashColor.copy(alpha = 0.18f * hugBlush * bloomPulse))
                drawScope.drawRect(color = sceneAccent.copy(alpha = 0.06f * hugBlush))
                drawScope.drawRect(color = sceneAccent.copy(alpha = 0.04f * hugBlush))
            }

            PairChatInteractionType.PAT -> {
                // With responseBoost 0 and bloomPulse 0 the boost is 0.46 * 0.72 ≈ 0.33. With both
                // at 1 it is 0.56 * 1.0 = 0.56.
                val preservedOpacityBoost = (0.46f + responseBoost * 0.1f) * (0.72f + bloomPulse * 0.28f)
                val preservedAlpha = baseAlpha * preservedOpacityBoost
                drawScope.drawRect(color = softWashColor.copy(alpha = preservedAlpha * 0.34f))
                drawScope.drawRect(color = glowColor.copy(alpha = preservedAlpha * 0.18f))
                drawScope.drawRect(color = highlightColor.copy(alpha = baseAlpha * 0.08f))

                // Maps value 0.28..0.84 onto 0..1. For example, value 0.56 gives 0.28 / 0.56 =
                // 0.5, and values outside the range clamp to 0 or 1.
                val contactProgress = ((value - 0.28f) / 0.56f).coerceIn(0f, 1f)
                // The ripple centre sits at design x 540, and its design y grows by up to 8 as
                // patContact goes from 0 to 1.
                drawScope.drawPreviewContactRipples(
                    Offset(containerWidthPx.layer2Dx(540f), containerHeightPx.layer2Dy(790f + patContact * 8f)),
                    560f * designScale,
                    contactProgress,
                    sceneAccent,
                    baseAlpha,
                    0.95f
                )
                // At patContact 1 the oval's width factor grows from 0.72 to 1.06 and its height
                // factor shrinks from 0.62 to 0.54, so it flattens as contact deepens. Its
                // top-left follows the pat path offsets.
                drawScope.drawOval(
                    color = highlightColor.copy(alpha = baseAlpha * (0.1f + patContact * 0.08f)),
                    topLeft = Offset(
                        containerWidthPx.layer2Dx(302f + patPathXDesign * 0.2f),
                        containerHeightPx.layer2Dy(758f + patPathYDesign * 0.18f + patContact * 9f)
                    ),
                    size = Size(
                        476f * designScale * (0.72f + patContact * 0.34f),
                        106f * designScale * (0.62f - patContact * 0.08f)
                    )
                )
            }

            PairChatInteractionType.DISLIKE -> {
                // The mood wash scales with dislikeMood, and comfort raises it. For example, mood
                // 1, comfort 0.5 and baseAlpha 1 give 0.22 + 0.1 = 0.32.
                drawScope.drawRect(color = softWashColor.copy(alpha = baseAlpha * dislikeMood * (0.22f + dislikeComfort * 0.2f)))
                // Two glow passes stack, and both strengthen with comfort.
                drawScope.drawRect(color = glowColor.copy(alpha = baseAlpha * (0.06f + dislikeComfort * 0.08f)))
                drawScope.drawRect(color = glowColor.copy(alpha = baseAlpha * (0.1f + dislikeComfort * 0.08f)))
                // The oval's design top rises from 1120 to 910 as dislikeComfort goes from 0 to 1.
                drawScope.drawOval(
                    color = highlightColor.copy(alpha = baseAlpha * (0.1f + dislikeComfort * 0.12f)),
                    topLeft = Offset(
                        containerWidthPx.layer2Dx(200f),
                        containerHeightPx.layer2Dy(1120f - dislikeComfort * 210f)
                    ),
                    size = Size(680f * designScale, 210f * designScale)
                )
                // Progress maps value 0.28..0.86 to 0..1. The centre's design y moves from 1000 to
                // 962, and the last argument grows from 0.7 to 0.9 with comfort.
                drawScope.drawPreviewContactRipples(
                    Offset(containerWidthPx.layer2Dx(540f), containerHeightPx.layer2Dy(1000f - dislikeComfort * 38f)),
                    700f * designScale,
                    ((value - 0.28f) / 0.58f).coerceIn(0f, 1f),
                    sceneAccent,
                    baseAlpha,
                    0.7f + dislikeComfort * 0.2f
                )
            }

            PairChatInteractionType.ANGRY -> {
                drawScope.drawRect(color = glowColor.copy(alpha = baseAlpha * 0.08f))
                // Six short rays fanning out around the icon, fading with each step.
                val startRadius = minDimensionPx * 0.03f
                // Rays begin 3% of the smaller container side from the icon. They extend a further
                // 4% at value 0 and 8% at value 1.
                val endRadius = startRadius + minDimensionPx * (0.04f + value * 0.04f)
                // Angles run -65, -39, -13, 13, 39 and 65 degrees, a symmetric fan spanning 130
                // degrees.
                repeat(6) { index ->
                    val angle = Math.toRadians((-65 + index * 26).toDouble())
                    // Every angle has a positive cosine, so all rays point to the right of the
                    // icon. Negative angles tilt upward because y grows downward.
                    val start = Offset(
                        iconCenter.x + cos(angle).toFloat() * startRadius,
                        iconCenter.y + sin(angle).toFloat() * startRadius
                    )
                    val end = Offset(
                        iconCenter.x + cos(angle).toFloat() * endRadius,
                        iconCenter.y + sin(angle).toFloat() * endRadius
                    )
                    // Alpha drops by 0.02 per ray, from 0.28 to 0.18 of baseAlpha. The stroke is
                    // 1.8dp converted with the given density.
                    drawScope.drawLine(
                        color = sceneAccent.copy(alpha = baseAlpha * (0.28f - index * 0.02f)),
                        start = start,
                        end = end,
                        strokeWidth = with(density) { 1.8.dp.toPx() },
                        cap = StrokeCap.Round
                    )
                }
            }

            else -> Unit
        }
    }
}
