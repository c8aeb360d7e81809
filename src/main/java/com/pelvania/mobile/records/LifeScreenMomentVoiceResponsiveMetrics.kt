/*
 * Derives from a voice moment row's dp sizes whether draft actions fit the own column and how wide
 * the whole row is.
 */
package com.pelvania.mobile.records

data class LifeScreenMomentVoiceResponsiveMetrics(
    val voiceAreaWidthDp: Float,
    val relationshipBound: Boolean,
    val avatarSizeDp: Float,
    val horizontalSpacingDp: Float,
    val partnerBubbleWidthDp: Float,
    val ownColumnWidthDp: Float,
    val draftActionsWidthDp: Float
) {
    /**
     * Equal widths count as a fit.
     */
    val draftActionsFitOwnColumn: Boolean
        get() = ownColumnWidthDp >= draftActionsWidthDp

    val totalRowWidthDp: Float
        get() = if (relationshipBound) {
            // Example: 40+8+200+8+120+8+40 = 424 dp; unbound rows drop the partner bubble, the
            // second avatar and two spacings.
            avatarSizeDp +
                horizontalSpacingDp +
                ownColumnWidthDp +
                horizontalSpacingDp +
                partnerBubbleWidthDp +
                horizontalSpacingDp +
                avatarSizeDp
        } else {
            avatarSizeDp + horizontalSpacingDp + ownColumnWidthDp
        }
}
